package org.renvaren.app.lib.document;

/**
 * A Verse created with the arguments 0 and 0 and then marked as an introduction through
 * setIntroduction(true).
 */
public class ClosedRange extends Verse
{
	public ClosedRange()
	{
		super(0, 0);
		setIntroduction(true);
	}
}
