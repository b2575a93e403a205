/*
 * Names how a book's audio is split into files, and converts between each constant and its setting
 * text.
 */
package org.renvaren.app.lib.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** How the audio of a book is split into files */
public enum AudioFileMode {
	NONE("none"),
	SINGLE_FILE("single-file"),
	FILE_PER_PHRASE("file-per-phrase");

	private static final Map<String, AudioFileMode> byValue = new HashMap<String, AudioFileMode>();

	private String value;

	static {
		for (AudioFileMode mode : EnumSet.allOf(AudioFileMode.class)) {
			byValue.put(mode.getValue(), mode);
		}
	}

	AudioFileMode(String value) {
		this.value = value;
	}

	/**
	 * Looks the text up in the table the static block fills, case-sensitively. Null and unknown
	 * values both give NONE, so the result is never null: "file-per-phrase" gives FILE_PER_PHRASE,
	 * and "Single-File" gives NONE.
	 */
	public static AudioFileMode fromValue(String aValue) {
		AudioFileMode mode = (aValue != null) ? byValue.get(aValue) : null;
		return (mode != null) ? mode : NONE;
	}

	public String getValue() {
		return this.value;
	}
}
