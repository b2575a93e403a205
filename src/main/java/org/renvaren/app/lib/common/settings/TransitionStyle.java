/*
 * Page transition styles with text labels, e.g. SLIDE_OVER is labelled "slide-over"; the static
 * block indexes every style by its label in byName.
 */
package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TransitionStyle {
    SLIDE("slide"),
    DEPTH("depth"),
    FLOW("flow"),
    SLIDE_OVER("slide-over"),
    ZOOM("zoom"),
    FADE("fade");

    private static final Map<String, TransitionStyle> byName = new HashMap<>();
    private String label;

    static {
        // Enum constants are built before a static block runs, so all six labels are present in
        // the map.
        for (TransitionStyle mode : EnumSet.allOf(TransitionStyle.class)) {
            byName.put(mode.getLabel(), mode);
        }
    }

    TransitionStyle(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
