/*
 * Keeps Term items ordered by the number StringUtils.parseNumber reads from each word, re-sorting
 * after every addTerm. Removal and lookup match words without regard to case and scan linearly.
 */
package org.renvaren.app.lib.core.words;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.renvaren.app.lib.common.util.StringUtils;

public class TermList extends ArrayList<Term>{


	private void sortTerms()
	{
		// Sort in ascending order of each word's int value
		Collections.sort(this, new LengthComparator());
	}


	/**
	 * Orders terms by the parsed numbers only: 1 when the first is larger, -1 when smaller, 0 when
	 * equal.
	 */
	public class LengthComparator implements Comparator
	{
		public int compareTerms(Term aa, Term  ab)
		{
			int ret = 0;
			int la = StringUtils.parseNumber(aa.getWord());
			int lb = StringUtils.parseNumber(ab.getWord());
			if (la > lb)
				ret = 1;
			else if (la < lb)
				ret = -1;
			return ret;
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			// The comparator is raw, so any element that is not a Term causes a ClassCastException
			// here.
			return compareTerms((Term)arg0, (Term)arg1);
		}
	}


	public void addTerm(String aword) {
		Term term = new Term(aword);
		add(term);

		// Re-sorting after each add means list positions reflect parsed order, not the order of
		// calls.
		sortTerms();
	}


	/**
	 * Removes only the first case-insensitive match.
	 */
	public void removeTerm(String aword) {
		for (Term term : this)
		{
			if (term.getWord().equalsIgnoreCase(aword))
			{
				remove(term);
				// This break is required: continuing a for-each loop after remove would make the
				// iterator throw ConcurrentModificationException.
				break;
			}
		}
	}


	public boolean containsTerm(String aword)
	{
		boolean contains = false;
		for (Term term : this)
		{
			if (term.getWord().equalsIgnoreCase(aword))
			{
				contains = true;
				break;
			}
		}
		return contains;
	}
}
