/*
 * Holds a property value under a key and an optional subkey; the key and subkey are fixed at
 * construction, while only the value can be replaced through setValue.
 */
package org.renvaren.app.lib.common.settings;

/** A property value identified by a key and an optional subkey */
public class PropertyEntry {
    private String key;
    private String subkey;
    private String value;

    public PropertyEntry(String key, String subkey, String value) {
        this.key = key;
        this.subkey = subkey;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getSubkey() {
        return subkey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
