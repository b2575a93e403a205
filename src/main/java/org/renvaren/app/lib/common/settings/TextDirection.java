package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This enum type identifies the kinds of values for text direction.
 */
public enum TextDirection {
	/** Text direction from left to right */
	LEFT_TO_RIGHT("LTR"),
	/** Text direction from right to left */
	RIGHT_TO_LEFT("RTL")
	;

	private static final Map<String,TextDirection> BY_CODE = new HashMap<String, TextDirection>();
	static {
		for(TextDirection e: EnumSet.allOf(TextDirection.class)) {
			BY_CODE.put(e.getCode(), e);
		}
	}
	
	private String code;
	TextDirection(String code) {
		this.code = code;
	}

	/** Returns the TextDirection entry matching the specified code. */
	public static TextDirection fromCode(String s) {
		// Exact match on "LTR" or "RTL" first.
		TextDirection dir = s != null ? BY_CODE.get(s) : null;
		if (dir == null) {
			// default is L-to-R. Check for R-to-L first, though.
			if (s != null && s.equalsIgnoreCase("rtl")) {
				dir = RIGHT_TO_LEFT;
			} else {
				dir = LEFT_TO_RIGHT;
			}
		}
		return dir;
	}
	
	/** Returns the code for this type */
	public String getCode()
	{
		return code;
	}
	
}
