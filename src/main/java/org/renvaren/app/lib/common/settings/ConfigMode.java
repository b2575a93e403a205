/*
 * Configuration modes, each with a lowercase label; fromLabel maps a label back to its mode
 * through a map filled once in the static block.
 */
package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConfigMode {
    MANUAL("manual"),
    SERVICE("service");

    private static final Map<String, ConfigMode> byLabel = new HashMap<>();
    private String label;

    static {
        for (ConfigMode mode : EnumSet.allOf(ConfigMode.class)) {
            byLabel.put(mode.getLabel(), mode);
        }
    }

    /**
     * The match is exact and case-sensitive: "service" gives SERVICE, while "Manual", an unknown
     * label or null give null.
     */
    public static ConfigMode fromLabel(String label) {
        return label != null ? byLabel.get(label) : null;
    }

    ConfigMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
