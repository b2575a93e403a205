/*
 * Immutable name-value pair that PreferenceMap returns from addPreference and find, and whose name
 * it uses to remove an entry.
 */
package org.renvaren.app.lib.common.settings;

/** A named preference value */
public class Preference {
    private String name;
    private String value;

    public Preference(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
