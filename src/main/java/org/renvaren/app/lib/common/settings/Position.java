package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This enum type identifies the kinds of values for position.
 */
public enum Position {
	TOP("top"),
	LEFT("left"),
	RIGHT("right"),
	BOTTOM("bottom"),
	TOP_LEFT("top-left"),
	BOTTOM_LEFT("bottom-left"),
	TOP_RIGHT("top-right"),
	BOTTOM_RIGHT("bottom-right");

	/**
	 * Keys are the lowercase, hyphenated codes, e.g. "top-left".
	 */
	private static final Map<String,Position> BY_CODE = new HashMap<String, Position>();
	static {
		for(Position e: EnumSet.allOf(Position.class)) {
			BY_CODE.put(e.getCode(), e);
		}
	}
	
	private String code;
	Position(String code) {
		this.code = code;
	}

	/** Returns the Position entry matching the specified code. */
	public static Position fromCode(String s) {
		// Exact, case-sensitive match; "Top" or null gives null.
		return s != null ? BY_CODE.get(s) : null;
	}
	
	/** Returns the code for this position */
	public String getCode()
	{
		return code;
	}
	
}
