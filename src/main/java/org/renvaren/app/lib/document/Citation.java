package org.renvaren.app.lib.document;

/**
 * Pairs a VerseRef with text. Both are set once by the constructor and have no setters.
 */
public class Citation
{
	private VerseRef reference;
	private String text;

	public Citation(VerseRef aref, String atext)
	{
		reference = aref;
		text = atext;
	}

	public VerseRef getReference() { return reference; }
	public String getText() { return text; }
}
