/*
 * Border modes, each carrying the lowercase label returned by getLabel; a static block indexes
 * every mode by its label in modesByName.
 */
package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BorderMode {
    NONE("none"), CUSTOM("custom");

    private static final Map<String, BorderMode> modesByName = new HashMap<>();
    private String label;

    static {
        // Enum constants are built before a static block runs, so every label is present when the
        // map is filled.
        for (BorderMode mode : EnumSet.allOf(BorderMode.class)) {
            modesByName.put(mode.getLabel(), mode);
        }
    }

    BorderMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
