package org.renvaren.app.lib.document;

import java.util.ArrayList;

/**
 * An ArrayList of VerseRef whose addVerseRef appends and returns the new index, for example 0 for
 * the first reference.
 */
public class VerseRefList extends ArrayList<VerseRef>
{
	public int addVerseRef(VerseRef averseref)
	{
		add(averseref);
		return size() - 1;
	}
}
