package org.renvaren.app.lib.common.settings.styles;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.settings.StyleEntry;
import org.renvaren.app.lib.common.util.StringUtils;

/**
 * A style rule: a selector with its label, category, levels and the
 * properties parsed from its definition "prop: value; ...".
 */
public class Marker extends StyleEntry {
    private static final String lineSeparator = System.getProperty("line.separator");

    private String category;
    private boolean enabled = false;
    private EnumSet<StyleLevel> levels = EnumSet.noneOf(StyleLevel.class);
    private Map<String, String> properties = new LinkedHashMap<>();

    public Marker(String selector, String label, String definition, String category) {
        setSelector(selector);
        setLabel(label);
        setStyle(definition);
        this.category = category;
    }

    /** Replaces the definition and parses its properties */
    @Override
    public void setStyle(String definition) {
        super.setStyle(definition);
        properties.clear();
        if (definition != null) {
            for (String decl : definition.split(";")) {
                int colon = decl.indexOf(':');
                if (colon > 0)
                    properties.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
            }
        }
    }

    /** Returns the property value, or "" if it is not set */
    public String getProperty(String name) {
        String value = properties.get(name);
        return value != null ? value : "";
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    /** Returns the leading number of the property value ("20sp" gives 20), or 0 */
    public int getIntProperty(String name) {
        return StringUtils.parseNumber(getProperty(name));
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLevels(EnumSet<StyleLevel> levels) {
        this.levels = levels;
    }

    /** UI styles ("ui.*") are applied to native views and are not written as CSS */
    public boolean isHidden() {
        return getSelector().startsWith("ui.");
    }

    /** A group heading has a label and no selector */
    public boolean isBlank() {
        return StringUtils.isEmpty(getSelector());
    }

    /** Returns the declarations, with colour names resolved through the style sheet for the theme */
    public String toStyleRule(StyleSheet sheet, String theme, LineMode mode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (StringUtils.isEmpty(property.getValue()))
                continue;
            if (mode == LineMode.MULTI_LINE)
                sb.append("    ");
            else if (sb.length() > 0)
                sb.append(' ');
            sb.append(property.getKey()).append(": ").append(resolveColors(property.getValue(), sheet, theme)).append(';');
            if (mode == LineMode.MULTI_LINE)
                sb.append(lineSeparator);
        }
        return sb.toString();
    }

    /** Returns the whole rule "selector { ... }" written into sb */
    public String toCss(StyleSheet sheet, String theme, LineMode mode, StringBuilder sb) {
        sb.append(getSelector()).append(" {");
        sb.append(mode == LineMode.MULTI_LINE ? lineSeparator : " ");
        sb.append(toStyleRule(sheet, theme, mode));
        sb.append(mode == LineMode.MULTI_LINE ? "}" : " }");
        return sb.toString();
    }

    private static String resolveColors(String value, StyleSheet sheet, String theme) {
        if (sheet == null)
            return value;
        StringBuilder sb = new StringBuilder();
        for (String word : value.split(" ")) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(sheet.getStyle(word) != null ? sheet.getColor(word, theme) : word);
        }
        return sb.toString();
    }
}
