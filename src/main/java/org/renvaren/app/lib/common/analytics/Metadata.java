package org.renvaren.app.lib.common.analytics;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds named string and integer values.
 */
public class Metadata implements Serializable {
    /**
     * Strings and numbers are kept apart, so one key may hold a value in both maps.
     */
    private HashMap<String, String> strings = new HashMap<>();
    private HashMap<String, Integer> numbers = new HashMap<>();

    /**
     * Return a map of strings with read-only access
     * @return map of strings
     */
    public Map<String, String> getStrings() {
        // The returned map is a live view, so later putString calls show through it.
        return Collections.unmodifiableMap(this.strings);
    }

    public Metadata putNumber(String key, int value) {
        this.numbers.put(key, new Integer(value));
        return this;
    }

    public Metadata putString(String key, String value) {
        this.strings.put(key, value);
        return this;
    }

    /**
     * Return a map of integers with read-only access
     * @return map of integers
     */
    public Map<String, Integer> getNumbers() {
        return Collections.unmodifiableMap(this.numbers);
    }
}
