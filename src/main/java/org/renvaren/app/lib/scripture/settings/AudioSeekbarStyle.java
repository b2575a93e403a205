/*
 * Names when the audio seek bar is shown, and maps setting text to a constant through a table that
 * the static block fills once.
 */
package org.renvaren.app.lib.scripture.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioSeekbarStyle {
    SHOW_ALWAYS("show-always"),
    SHOW_IF_NO_TIMING_INFO("show-if-no-timing-info"),
    NEVER_SHOW("never-show");

    private static final Map<String, AudioSeekbarStyle> byValue = new HashMap<String, AudioSeekbarStyle>();

    private String value;

    static {
        for (AudioSeekbarStyle style : EnumSet.allOf(AudioSeekbarStyle.class)) {
            byValue.put(style.getValue(), style);
        }
    }

    AudioSeekbarStyle(String value) {
        this.value = value;
    }

    /**
     * Unlike AudioFileMode.fromValue, a null or unknown value gives null here, so callers must
     * handle a missing style.
     */
    public static AudioSeekbarStyle fromString(String aValue) {
        return (aValue != null) ? byValue.get(aValue) : null;
    }

    public String getValue() {
        return this.value;
    }
}
