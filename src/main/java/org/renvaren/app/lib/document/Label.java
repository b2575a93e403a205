package org.renvaren.app.lib.document;

/**
 * Holds a single text value assigned through setText.
 */
public class Label
{
	private String text;

	public void setText(String atext)
	{
		text = atext;
	}
}
