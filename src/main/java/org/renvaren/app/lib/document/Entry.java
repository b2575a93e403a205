package org.renvaren.app.lib.document;

/**
 * A mutable holder for a name, a title and a Document reference, with no checks in its setters.
 */
public class Entry
{
	private String name;
	private String title;	private Document book;

	public String getName()
	{
		return name;
	}

	public void setName(String aname)
	{
		name = aname;
	}

	public void setBook(Document abook) {book = abook; }	public void setTitle(String atitle)
	{
		title = atitle;
	}

	public String getTitle()
	{
		return title;
	}

	public Document getBook() { return book; }
}
