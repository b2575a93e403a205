package org.renvaren.app.lib.document;

/** The level of a timed audio phrase: a whole verse, a heading or part of a verse */
public enum Level {
	PHRASE_LEVEL,
	VERSE_LEVEL,
	HEADING_LEVEL
}
