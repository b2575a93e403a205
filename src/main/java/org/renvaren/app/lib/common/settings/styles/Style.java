package org.renvaren.app.lib.common.settings.styles;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named colour in a style sheet, with one value per theme */
public class Style {
    public static final String DEFAULT_THEME = "Normal";

    private Map<String, String> values = new LinkedHashMap<>();

    public void setValue(String theme, String value) {
        values.put(theme, value);
    }

    /** Returns the value for the theme, else the default theme's value, else the first one */
    public String getValue(String theme) {
        String value = values.get(theme);
        if (value == null)
            value = values.get(DEFAULT_THEME);
        if (value == null)
            value = values.isEmpty() ? "" : values.values().iterator().next();
        return value;
    }
}
