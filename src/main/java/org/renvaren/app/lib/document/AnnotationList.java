package org.renvaren.app.lib.document;

import java.util.ArrayList;

public class AnnotationList extends ArrayList<Annotation>
{
	/**
	 * Compares keys case-sensitively with exactly "v" and stops at the first hit.
	 */
	public boolean hasVerseKey()
	{
		boolean has = false;
		for (Annotation a : this)
		{
			if (a.getKey().equals("v")) {
				has = true;
				break;
			}
		}
		return has;
	}
}
