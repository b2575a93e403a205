/*
 * Spacing modes, each carrying a short lowercase string value. A static map from string value to
 * constant is built once at class load by iterating over every constant.
 */
package org.renvaren.app.lib.export.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SpacingMode {
    NONE("none"),
    FIXED_LENGTH("fixed"),
    AUTO_DETECT("auto");
    
    static private final Map<String, SpacingMode> BY_NAME = new HashMap<String, SpacingMode>();
    static {
        for (SpacingMode mode : EnumSet.allOf(SpacingMode.class)) {
            BY_NAME.put(mode.getValue(), mode);
        }
    }
    
    private String value;
    
    SpacingMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
