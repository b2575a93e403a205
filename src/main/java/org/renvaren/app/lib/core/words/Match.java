/*
 * Holds a word with an integer score, a note and a top flag, and compares two instances by score,
 * word and note. The no-argument constructor leaves word and note null, score 0 and atTop true;
 * the word constructor sets the note to "" and atTop to false.
 */
package org.renvaren.app.lib.core.words;

public class Match {

	public Match() {
	}

	public Match(String word) {
		note = "";
		this.word = word;
		score = 0;
		atTop = false;
	}



	private String word;
	public String getWord() {
		return word;
	}



	/**
	 * The initializer value true only survives the no-argument constructor, because the word
	 * constructor overwrites it with false.
	 */
	private boolean atTop = true;
	private int score;
	private String note;

	public void setScore(int score) {
		this.score = score;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public void setAtTop(boolean atTop) {
		this.atTop = atTop;
	}

	/**
	 * Scores must be equal. Word and note are compared only when this side's value is non-null, so
	 * a null word here accepts any word in m. The top flag is never compared.
	 */
	public boolean matches(Match m) {
		boolean isMatch = (score == m.getScore());
		if (isMatch && (word != null))
		{
			isMatch = word.equals(m.getWord());
		}
		if (isMatch && (note != null))
			isMatch = note.equals(m.getNote());
		return isMatch;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getScore() {
		return score;
	}

	public boolean isAtTop() {
		return atTop;
	}


	@Override
	public String toString() {
		String s = "";
		if (word != null)
			s = word + ", ";
		if (note != null)
			 s += note + ", ";
		return s + Integer.toString(score) + "%";
	}
}
