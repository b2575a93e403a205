package org.renvaren.app.lib.core.words;

/**
 * RankedWord represents a word in a word list.
 */
public class RankedWord {

	private String word;
	private int rank;


	/**
	 * Stores both values as given, without checks.
	 */
	public RankedWord(String word, int rank) {
		this.word = word;
		this.rank = rank;
	}


	public String getWord() { return word; }

	public int getRank() { return rank; }
}
