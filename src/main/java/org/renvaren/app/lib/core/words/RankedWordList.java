/*
 * Stores RankedWord items in insertion order and answers rank and word lookups by scanning the
 * whole list. Word comparisons ignore case. getRankAtMost and findWordAbove rely on list order, so
 * callers that need rank-based answers must add words in ascending rank.
 */
package org.renvaren.app.lib.core.words;

import java.util.ArrayList;

import org.renvaren.app.lib.common.util.StringUtils;

public class RankedWordList extends ArrayList<RankedWord>{

	public RankedWordList() {
		super();
	}


	/**
	 * Stops at the first rank above amax and returns the last rank seen before it. This assumes
	 * ranks ascend through the list. For ranks 1, 3, 7 and amax 5 the result is 3; an empty list,
	 * or a first rank above amax, gives 0.
	 */
	public int getRankAtMost(int amax)
	{
		int rank = 0;
		for (RankedWord ranked : this)
		{
			if (ranked.getRank() > amax)
				break;
			rank = ranked.getRank();
		}
		return rank;
	}


	public int getRankOf(String aword)
	{
		// There is no break, so when several entries match, the rank of the last one wins; -1
		// means no match.
		int rank = -1;
		for (RankedWord ranked : this)
			rank = (ranked.getWord().equalsIgnoreCase(aword)) ? ranked.getRank() : rank;
		return rank;
	}


	/**
	 * Returns the first word in list order whose rank exceeds position. When onlyVerses is set,
	 * the word must also pass StringUtils.isWordRef. Returns null if nothing qualifies.
	 */
	public String findWordAbove(int position, boolean onlyVerses)
	{
		String word = null;
		for (RankedWord ranked : this)
		{
			if ((ranked.getRank() > position)
				&& (!onlyVerses || StringUtils.isWordRef(ranked.getWord())))
			{
				word = ranked.getWord();
				break;
			}
		}
		return word;
	}


	public void addWord(String word, int rank) {
		add(new RankedWord(word, rank));
	}


	public boolean containsWord(String word) {
		boolean contains = false;
		for (RankedWord ranked : this) {
			if (ranked.getWord().equalsIgnoreCase(word)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
}
