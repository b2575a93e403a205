/*
 * Holds several lists: entries, alternate entries, links, alternate links, flags, names, passages
 * and an annotation cache. Each list is created on first use through its getter. Add methods go
 * through the getter, append, and return the new item's index. Index lookups return null, or ""
 * for names, when the list was never created or the index is past its end. Clear methods empty
 * existing lists without creating them, and clearAll runs every one of them.
 */
package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.annotation.Annotation;
import org.renvaren.app.lib.annotation.AnnotationList;

public class Document2
{
	/**
	 * Every list stays null until its getter runs. The has and get-by-index methods test for null
	 * instead of calling the getters, so they never allocate.
	 */
	private List<ExtendedEntry> entries = null;
	private List<ExtendedEntry> altEntries = null;
	private List<ChapterRecord> links = null;
	private List<ChapterRecord> altLinks = null;
	private List<Integer> flags = null;
	private List<String> names = null;
	private VerseRefList passages = null;
	private AnnotationList cache = null;

	private void clearCache() { if (cache != null) cache.clear(); }

	/**
	 * getNames() must run before names.size(), because the field may still be null. Duplicates are
	 * kept. The first name returns 0, the second 1.
	 */
	public int addName(String aname)
	{
		getNames().add(aname);
		return names.size() - 1;
	}

	/**
	 * Each call creates a new ExtendedEntry, even for a name already present, and returns its
	 * index.
	 */
	public int addEntry(String aname, String atitle, Document abook)
	{
		ExtendedEntry entry = new ExtendedEntry();
		entry.setName(aname);
		entry.setTitle(atitle);
		entry.setBook(abook);
		getEntries().add(entry);
		return entries.size() - 1;
	}

	public int addLink(String title, Document doc)
	{
		ChapterRecord chrec = new ChapterRecord();
		chrec.setTitle(title);
		chrec.setBook(doc);
		getLinks().add(chrec);
		return links.size() - 1;
	}

	/**
	 * Returns the position in the cache, for example 0 for the first annotation after a clear.
	 */
	public int addCacheItem(Annotation annot)
	{
		getCache().add(annot);
		return cache.size() - 1;
	}

	public ExtendedEntry getEntry(int aindex)
	{
		ExtendedEntry entry = null;
		// Only the upper bound is checked. A negative index goes on to List.get, which throws
		// IndexOutOfBoundsException.
		if (entries != null && aindex < entries.size())
			entry = entries.get(aindex);
		return entry;
	}

	/**
	 * Lists that already exist are emptied but kept, so references obtained earlier from the
	 * getters stay valid and become empty.
	 */
	public void clearAll()
	{
		clearEntries();
		clearAltEntries();
		clearLinks();
		clearAltLinks();
		clearPassages();
		clearFlags();
		clearNames();
		clearCache();
	}

	public int addAltEntry(String aname, String atitle, Document abook)
	{
		ExtendedEntry entry = new ExtendedEntry();
		entry.setName(aname);
		entry.setTitle(atitle);
		entry.setBook(abook);
		getAltEntries().add(entry);
		return altEntries.size() - 1;
	}

	public AnnotationList getCache()
	{
		if (cache == null)
			cache = new AnnotationList();
		return cache;
	}	public ExtendedEntry getAltEntry(int aindex)
	{
		// Same lookup rules as getEntry, applied to the alternate entries.
		ExtendedEntry entry = null;
		if (altEntries != null && aindex < altEntries.size())
			entry = altEntries.get(aindex);
		return entry;
	}

	public ChapterRecord getLink(int aindex)
	{
		// Same bounds rule as getEntry: null when the list is absent or the index is too large.
		ChapterRecord link = null;
		if (links != null && aindex < links.size())
			link = links.get(aindex);
		return link;
	}

	public void clearEntries()
	{
		if (entries != null)
			entries.clear();
	}	public List<ExtendedEntry> getEntries()
	{
		// Creating the list once means that adders, callers holding the returned list, and
		// clearEntries all work on the same instance.
		if (entries == null)
			entries = new ArrayList<ExtendedEntry>();
		return entries;
	}

	public VerseRef getPassage(int aindex)
	{
		VerseRef link = null;
		if (passages != null && aindex < passages.size())
			link = passages.get(aindex);
		return link;
	}

	/**
	 * Keeps flags unique. contains compares the boxed Integer values, so adding 3 twice stores one
	 * 3.
	 */
	public void addFlag(int aflag)
	{
		List<Integer> flags = getFlags();
		if (!flags.contains(aflag))
			flags.add(aflag);
	}

	public boolean hasEntries()
	{
		return (entries != null && !entries.isEmpty());
	}

	public String getName(int aindex)
	{
		// Returns "" rather than null when there is no such name.
		String name = "";
		if (names != null && aindex < names.size())
			name = names.get(aindex);
		return name;
	}

	public void clearAltEntries()
	{
		if (altEntries != null)
			altEntries.clear();
	}	public List<ExtendedEntry> getAltEntries()
	{
		if (altEntries == null)
			altEntries = new ArrayList<ExtendedEntry>();
		return altEntries;
	}

	public boolean hasAltEntries()
	{
		return (altEntries != null && !altEntries.isEmpty());
	}	public List<ChapterRecord> getLinks()
	{
		if (links == null)
			links = new ArrayList<ChapterRecord>();
		return links;
	}

	public void clearLinks()
	{
		if (links != null)
			links.clear();
	}

	public boolean hasLinks()
	{
		return (links != null && !links.isEmpty());
	}

	public void clearAltLinks()
	{
		if (altLinks != null)
			altLinks.clear();
	}	public VerseRefList getPassages()
	{
		if (passages == null)
			passages = new VerseRefList();
		return passages;
	}

	public void clearPassages()
	{
		if (passages != null)
			passages.clear();
	}	public List<Integer> getFlags()
	{
		// Callers adding to the returned list directly bypass the duplicate check in addFlag.
		if (flags == null)
			flags = new ArrayList<Integer>();
		return flags;
	}

	public void clearFlags()
	{
		if (flags != null)
			flags.clear();
	}	public List<String> getNames()
	{
		if (names == null)
			names = new ArrayList<String>();
		return names;
	}

	public void clearNames()
	{
		if (names != null)
			names.clear();
	}
}
