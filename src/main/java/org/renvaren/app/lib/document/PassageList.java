/*
 * Keeps Passage objects in insertion order and finds them by index or by name. Name lookup tries
 * raw names first and normalized, trimmed names second.
 */
package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.List;

public class PassageList
{
	private List<Passage> passages = new ArrayList<Passage>();

	public Passage getPassage(int index)
	{
		Passage passage = null;
		// Negative indexes are not checked and go straight to List.get.
		if (index < passages.size())
			passage = passages.get(index);
		return passage;
	}

	/**
	 * Returns the new Passage so the caller can fill in its notes. Duplicate names are accepted.
	 */
	public Passage addPassage(String aname)
	{
		Passage passage = new Passage(aname);
		passages.add(passage);
		return passage;
	}

	public void clearPassages()
	{
		passages.clear();
	}

	/**
	 * The first pass checks every raw name before any trimmed name is tried. So with names "
	 * Intro" then "Intro", looking up "intro" returns 1, not 0. Returns -1 when neither pass
	 * matches.
	 */
	public int indexOfPassage(String aname)
	{
		int index = -1;
		for (int i = 0; i < passages.size(); i++)
		{
			// Try to match the entire passage name
			if (aname.equalsIgnoreCase(passages.get(i).getName()))
			{
				index = i;
				break;
			}
		}
		if (index == -1)
		{
			for (int i = 0; i < passages.size(); i++)
			{
				// Then try to match the normalized, trimmed name
				if (aname.equalsIgnoreCase(passages.get(i).getTrimmedName()))
				{
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public boolean isEmpty()
	{
		return passages.isEmpty();
	}
}
