package org.renvaren.app.lib.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A timed part of an audio chapter. Its id tells what it covers:
 * "3" a whole verse, "3a" a phrase of verse 3, "3a.2" the second part of
 * phrase 3a, anything else (e.g. "s1") a heading.
 */
public class Phrase {
	private static final Pattern ID_PATTERN = Pattern.compile("(\\d+)([a-z]*)(?:\\.(\\d+))?");

	private String id;
	private int offset;
	private int end;
	private String text = "";
	private String verse = "";
	private String suffix = "";
	private int number = 1;
	private boolean multiPart = false;
	private Level level = Level.HEADING_LEVEL;

	public Phrase(String id, int offset, int end) {
		this.id = id;
		this.offset = offset;
		this.end = end;
		Matcher m = ID_PATTERN.matcher(id);
		if (m.matches()) {
			verse = m.group(1);
			suffix = m.group(2);
			level = suffix.isEmpty() ? Level.VERSE_LEVEL : Level.PHRASE_LEVEL;
			if (m.group(3) != null) {
				multiPart = true;
				number = Integer.parseInt(m.group(3));
			}
		}
	}

	public static String makeId(String verse, String label) {
		return verse + label;
	}

	public String getId() {
		return id;
	}

	/** The id of the page element that shows the phrase: "v3a" for "3a"; a heading's id is its own */
	public String getElementId() {
		return level == Level.HEADING_LEVEL ? id : "v" + id;
	}

	/** Start time in milliseconds */
	public int getOffset() {
		return offset;
	}

	public int getDuration() {
		return end - offset;
	}

	/** End time in milliseconds */
	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVerse() {
		return verse;
	}

	public String getSuffix() {
		return suffix;
	}

	/** The part number within a multi-part phrase (1 otherwise) */
	public int getNumber() {
		return number;
	}

	public boolean isMultiPart() {
		return multiPart;
	}

	public Level getLevel() {
		return level;
	}
}
