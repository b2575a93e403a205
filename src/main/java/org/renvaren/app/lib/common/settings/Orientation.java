/*
 * Screen orientations with lowercase labels, looked up by label through a map built once in the
 * static block.
 */
package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Orientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    private static final Map<String, Orientation> byLabel = new HashMap<>();
    private String label;

    static {
        for (Orientation mode : EnumSet.allOf(Orientation.class)) {
            byLabel.put(mode.getLabel(), mode);
        }
    }

    /**
     * Exact, case-sensitive lookup: "landscape" gives LANDSCAPE, while "Landscape" or null give
     * null.
     */
    public static Orientation fromLabel(String label) {
        return label != null ? byLabel.get(label) : null;
    }

    Orientation(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
