/*
 * One contents screen identified by a key, holding its own titles, option map and ordered list of
 * items. All three collections are created empty in the constructor. The parser fills them, adding
 * items that are also held in the root contents list.
 */
package org.renvaren.app.lib.contents;

import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.TextEntries;

public class ContentsScreen {
    private String key;
    private TextEntries titles;
    private ContentsItemList items;
    private PreferenceMap options;

    public ContentsScreen(String key) {
        this.key = key;
        titles = new TextEntries();
        items = new ContentsItemList();
        options = new PreferenceMap();
    }

    public String getKey() {
        return key;
    }

    public ContentsItemList getItems() {
        return items;
    }

    /**
     * True when at least one item has been added to this screen.
     */
    public boolean hasItems() {
        return ! items.isEmpty();
    }

    public TextEntries getTitles() {
        return titles;
    }

    public PreferenceMap getOptions() {
        return options;
    }
}
