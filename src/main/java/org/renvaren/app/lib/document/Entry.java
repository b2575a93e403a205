package org.renvaren.app.lib.document;

public class Entry
{
	private String name;
	private String title;	private Document note;

	public String getName()
	{
		return name;
	}

	public void setName(String aname)
	{
		name = aname;
	}

	public void setNote(Document anote) {note = anote; }	public void setTitle(String atitle)
	{
		title = atitle;
	}

	public String getTitle()
	{
		return title;
	}

	public Document getNote() { return note; }
}
