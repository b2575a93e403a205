package org.renvaren.app.lib.common.settings.styles;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named set of colours, each with a value per theme ("Normal", "Sepia", "Dark") */
public class StyleSheet {
    private String name;
    private Map<String, Style> styles = new LinkedHashMap<>();

    public StyleSheet(String name) {
        this.name = name;
    }

    public Style getStyle(String name) {
        return styles.get(name);
    }

    public Style getOrAddStyle(String name) {
        Style style = styles.get(name);
        if (style == null) {
            style = new Style();
            styles.put(name, style);
        }
        return style;
    }

    /** Returns the colour for the theme, following colour names that refer to other colours */
    public String getColor(String name, String theme) {
        String value = "";
        Style style = getStyle(name);
        for (int depth = 0; style != null && depth < 10; depth++) {
            value = style.getValue(theme);
            style = value.startsWith("#") ? null : getStyle(value);
        }
        return value;
    }
}
