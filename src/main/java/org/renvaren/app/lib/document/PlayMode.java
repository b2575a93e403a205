/*
 * Names three audio play modes, each tied to a string value. A map from value to constant is built
 * once when the enum loads, so fromValue turns a string back into its mode and gives null for null
 * or unknown strings.
 */
package org.renvaren.app.lib.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlayMode {
	NONE("none"),
	CONTINUE_FROM_PREVIOUS("continue"),
	PLAY_FILE("play");
	
    private static final Map<String, PlayMode> byValue = new HashMap<String, PlayMode>();
   
	private String value;
	
	static {
        for (PlayMode mode : EnumSet.allOf(PlayMode.class)) {
            byValue.put(mode.getValue(), mode);
        }
    }
	
	PlayMode(String value) {
        this.value = value;
    }
	
    public static PlayMode fromValue(String aValue) {
        return (aValue != null) ? byValue.get(aValue) : null;
    }

    public String getValue() {
        return this.value;
    }

}
