/*
 * An ordered list of name/text entries that allows duplicate names; lookup scans the list from the
 * start.
 */
package org.renvaren.app.lib.export.settings;

import java.util.ArrayList;

public class NameValueList extends ArrayList<NameValue> {
    
    /**
     * Returns the first entry whose name equals the given one exactly, or null when none does.
     */
    public NameValue findByName(String name) {
        for (NameValue entry: this) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public void addEntry(String name, String text) {
        add(new NameValue(name, text));
        
    }

}
