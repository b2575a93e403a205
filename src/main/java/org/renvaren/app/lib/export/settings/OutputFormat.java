/*
 * Export formats, each tied to a lowercase string value. A static map from that value to its
 * constant is filled once, when the enum class loads.
 */
package org.renvaren.app.lib.export.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OutputFormat {
    NONE("none"),
    DOCX("docx"),
    AENEAS ("aeneas"),
    CSV("csv"),
    TAB("phrases");
    
    /**
     * Keyed by getValue(); the five values differ, so each string maps to exactly one constant.
     */
    static private final Map<String, OutputFormat> BY_NAME = new HashMap<String, OutputFormat>();
    static {
        for (OutputFormat format : EnumSet.allOf(OutputFormat.class)) {
            BY_NAME.put(format.getValue(), format);
        }
    }
    
    private String value;
    
    OutputFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
