/*
 * Ordered list of screens. createScreen appends a new screen, and findScreen returns the first
 * whose key matches ignoring case, or null.
 */
package org.renvaren.app.lib.contents;

import java.util.ArrayList;

public class ContentsScreenList extends ArrayList<ContentsScreen> {
    public ContentsScreen createScreen(final String key) {
        ContentsScreen screen = new ContentsScreen(key);
        this.add(screen);
        return screen;
    }

    /**
     * createScreen does not reject duplicate keys, so only the earliest screen with a given key is
     * reachable here.
     */
    public ContentsScreen findScreen(final String key) {
        ContentsScreen result = null;
        for (ContentsScreen screen : this) {
            if (screen.getKey().equalsIgnoreCase(key)) {
                result = screen;
                break;
            }
        }
        return result;
    }
}
