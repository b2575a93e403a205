/*
 * A named passage that owns its own list of notes and list of verse references. Both lists are
 * created in the constructor. getTrimmedName normalizes the name with StringUtils before trimming,
 * and PassageList uses it as a fallback match.
 */
package org.renvaren.app.lib.document;

import org.renvaren.app.lib.common.util.StringUtils;

public class Passage
{
	private String name;
	private AnnotationList notes;	public AnnotationList getNotes() { return notes; }
	private VerseRefList versions;

	public Passage(String aname)
	{
		name = aname;
		notes = new AnnotationList();
		versions = new VerseRefList();
	}

	public String getName() { return name; }

	public String getTrimmedName() { return StringUtils.normalize(name).trim(); }
}
