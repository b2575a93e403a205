/*
 * Stores a verse reference: an optional prefix, a book, a chapter and a start-to-end verse range.
 * It is parsed from a string such as "x|Gen.3.4-6" or built from parts. originalChapter stays
 * fixed while setChapter moves chapter, so hasChapterChanged and formatVerses can drop the verse
 * end once the chapter has advanced.
 */
package org.renvaren.app.lib.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.util.StringUtils;

public class VerseRef {

	private String prefix;
	private String book;
	private int originalChapter;
	private int chapter;
	private int verseStart;
	private int verseEnd;


	public VerseRef(String ref)
	{
		// When ref fails isNotEmpty, nothing is assigned: prefix and book stay null and every
		// number stays 0. By contrast, an unmatched non-empty ref gets empty strings.
		if (StringUtils.isNotEmpty(ref))
		{
			// The separators are unescaped dots, so any single character works. "x|Gen.3.4-6"
			// gives prefix "x", book "Gen", chapter "3" and verses "4-6". find() accepts a match
			// anywhere in the string.
			Pattern pat = Pattern.compile("(?:(\\w+)\\|)?(\\w+)(?:.([0-9-]+))?(?:.([0-9-]+))?");
			Matcher mat = pat.matcher(ref);

			if (mat.find() == true)
			{
				prefix = mat.group(1);
				book = mat.group(2);
				String sChapter = mat.group(3);
				// When group 3 is absent or rejected by isInteger, both chapter fields keep their
				// default 0.
				if (StringUtils.isInteger(sChapter))
				{
					originalChapter = StringUtils.toInt(sChapter);
					chapter = originalChapter;
				}
				String sVerseRange = mat.group(4);
				if (StringUtils.isNotEmpty(sVerseRange))
					parseVerseRange(sVerseRange);
			}
			else
			{
				// not a recognizable reference
				prefix = "";
				book = "";
				originalChapter = 0;
				chapter = 0;
				verseStart = 0;
				verseEnd = 0;
			}
		}
	}


	/**
	 * Leaves prefix null; the given chapter becomes both the original and the current chapter.
	 */
	public VerseRef(String bk, int chap, String verRange)
	{
		book = bk;
		originalChapter = chap;
		chapter = originalChapter;
		parseVerseRange(verRange);
	}


	/**
	 * The chapter goes through a string so it can share initialize, and the verse range passed on
	 * is null.
	 */
	public VerseRef(String pre, String bk, int chap)
	{
		this(pre, bk, Integer.toString(chap), null);
	}


	public VerseRef(String pre, String bk, String chap, String verRange)
	{
		initialize(pre, bk, chap, verRange);
	}


	private void initialize(String pre, String bk, String chap, String verRange)
	{
		prefix = pre;
		book = bk;
		if (StringUtils.isNotEmpty(chap))
		{
			originalChapter = StringUtils.toInt(chap);
			chapter = originalChapter;
		}
		else
		{
			// An empty chapter string is recorded as -1, unlike the parsing constructor, which
			// leaves 0.
			originalChapter = -1;
			chapter = -1;
		}
		parseVerseRange(verRange);
	}


	/**
	 * Converts en dashes to hyphens, removes spaces, then splits at the first hyphen. So "4 – 6"
	 * gives start 4 and end 6, and "7" gives start 7 and end 0. A leading hyphen is not greater
	 * than index 0, so the whole string is parsed as the start.
	 */
	private void parseVerseRange(String verRange)
	{
		if (StringUtils.isNotEmpty(verRange))
		{
			// treat an en dash like a hyphen
			verRange = verRange.replace("–", "-");
			verRange = StringUtils.removeSpaces(verRange);
			int iHyphen = verRange.indexOf("-");
			if (iHyphen > 0)
			{
				verseStart = StringUtils.parseNumber(verRange.substring(0, iHyphen));
				verseEnd = StringUtils.parseNumber(verRange.substring(iHyphen+1));
			}
			else
			{
				verseStart = StringUtils.parseNumber(verRange);
				verseEnd = 0;
			}
		}
		else
		{
			verseStart = 0;
			verseEnd = 0;
		}
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Only the current chapter changes. originalChapter is kept so hasChapterChanged can compare
	 * against it.
	 */
	public void setChapter(int chapnum)
	{
		chapter = chapnum;
	}

	public void setVerseRange(String verRange)
	{
		parseVerseRange(verRange);
	}

	public String getBook() {
		return book;
	}



	/**
	 * Changes only the end verse; verseStart is left as is.
	 */
	public void setVerseEnd(String verse)
	{
		if (StringUtils.isNotEmpty(verse))
			verseEnd = StringUtils.parseNumber(verse);
		else
			verseEnd = 0;
	}



	public int getOriginalChapter() {
		return originalChapter;
	}


	public int getChapter() {
		return chapter;
	}


	/**
	 * Only a forward move counts. Setting a lower chapter still returns false.
	 */
	public boolean hasChapterChanged() {
		return (chapter > originalChapter);
	}


	/**
	 * With start 4 and end 6 this returns "4-6". After setChapter(originalChapter + 1) it returns
	 * "4". A start of 0 gives "".
	 */
	public String formatVerses() {
		String verses = "";
		if (verseStart > 0)
		{
			verses = Integer.toString(verseStart);
			if (verseEnd > 0 && !hasChapterChanged())
			{
				verses += "-" + Integer.toString(verseEnd);
			}
		}
		return verses;
	}

	public boolean hasVerseStart()
	{
		return (verseStart > 0);
	}

	public int getVerseStart() {
		return verseStart;
	}

	public int getVerseEnd() {
		return verseEnd;
	}
}
