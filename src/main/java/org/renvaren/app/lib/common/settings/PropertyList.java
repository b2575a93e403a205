/*
 * List of key/subkey/value entries searched in order, where a null subkey is a separate slot from
 * any non-null subkey of the same key.
 */
package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

public class PropertyList extends ArrayList<PropertyEntry> {
    public PropertyEntry findByKey(String key) {
        return findEntry(key, null);
    }

    /**
     * Returns the first entry whose key is equal and whose subkeys are both null or both equal.
     * Example: if only ("size", "w") is stored, findEntry("size", null) gives null. The key must
     * not be null.
     */
    public PropertyEntry findEntry(String key, String subkey) {
        for (PropertyEntry entry : this) {
            if (key.equals(entry.getKey())) {
                if ((subkey == null && entry.getSubkey() == null) ||
                        (subkey != null && entry.getSubkey() != null && subkey.equals(entry.getSubkey()))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * An existing pair has its value updated in place; otherwise a new entry is appended. Through
     * this method a key/subkey pair is never stored twice.
     */
    public void putEntry(String key, String subkey, String value) {
        PropertyEntry entry = findEntry(key, subkey);
        if (entry == null)
            add(new PropertyEntry(key, subkey, value));
        else
            entry.setValue(value);
    }

    /**
     * Sees only entries with a null subkey. Gives null when the key is absent, and also when the
     * stored value itself is null.
     */
    public String getValue(String key) {
        PropertyEntry entry = findByKey(key);
        return entry != null ? entry.getValue() : null;
    }
}
