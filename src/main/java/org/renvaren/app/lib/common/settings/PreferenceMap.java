package org.renvaren.app.lib.common.settings;

import java.util.LinkedHashMap;

import org.renvaren.app.lib.common.util.StringUtils;

/** Preferences and features by name, kept as strings */
@SuppressWarnings("serial")
public class PreferenceMap extends LinkedHashMap<String, String> {

    /** Returns true only if the value is "true" (false when absent) */
    public boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(get(key));
    }

    /** Returns the value as a number, or 0 when absent */
    public int getInt(String key) {
        return StringUtils.toInt(get(key));
    }

    public void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public Preference addPreference(String key, String value) {
        put(key, value);
        return new Preference(key, value);
    }

    /** Returns the preference with the given name, or null */
    public Preference find(String key) {
        return containsKey(key) ? new Preference(key, get(key)) : null;
    }

    public void remove(Preference preference) {
        remove(preference.getName());
    }
}
