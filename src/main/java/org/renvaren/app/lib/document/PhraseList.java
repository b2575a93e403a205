package org.renvaren.app.lib.document;

import java.util.ArrayList;

/** The timed phrases of an audio chapter, in playing order */
public class PhraseList extends ArrayList<Phrase>
{
	private boolean split = false;

	/** Whether the phrases' texts have been filled in from the chapter text (TextExporter) */
	public boolean isSplit() {
		return split;
	}

	public void setSplit(boolean split) {
		this.split = split;
	}

	/** Returns the phrase label for an index: 0 gives "a", 1 "b", ..., 26 "aa" */
	public static String toLabel(int index) {
		String label = "";
		for (int n = index + 1; n > 0; n = (n - 1) / 26) {
			label = (char) ('a' + (n - 1) % 26) + label;
		}
		return label;
	}

	/** Returns the phrase or the parts of a multi-part phrase with the verse and suffix given */
	public PhraseList findGroup(String verse, String suffix) {
		PhraseList group = new PhraseList();
		for (Phrase phrase : this) {
			if (phrase.getVerse().equals(verse) && phrase.getSuffix().equals(suffix)) {
				group.add(phrase);
			}
		}
		return group;
	}

	/** Returns the entry after index i, or null */
	public Phrase getNext(int i) {
		return (i + 1 < size()) ? get(i + 1) : null;
	}

	/** Returns the first phrase of the verse (page) with the number given, or null */
	public Phrase getPhrase(int verseNumber) {
		String verse = Integer.toString(verseNumber);
		for (Phrase phrase : this) {
			if (phrase.getVerse().equals(verse)) {
				return phrase;
			}
		}
		return null;
	}

	/** Returns the total duration (ms) of the phrases of the verse (page) with the number given */
	public int getDurationForVerse(int verseNumber) {
		String verse = Integer.toString(verseNumber);
		int duration = 0;
		for (Phrase phrase : this) {
			if (phrase.getVerse().equals(verse)) {
				duration += phrase.getDuration();
			}
		}
		return duration;
	}

	/** Returns the time (ms) at which the last phrase ends, or 0 */
	public int getTotalDuration() {
		Phrase last = isEmpty() ? null : get(size() - 1);
		return (last != null) ? last.getOffset() + last.getDuration() : 0;
	}

	public Phrase getFirst() {
		return isEmpty() ? null : get(0);
	}

	public Phrase getLast() {
		return isEmpty() ? null : get(size() - 1);
	}

	/** Returns the phrase with the id, else the first phrase of the verse with that number, or null */
	public Phrase findById(String id) {
		Phrase found = null;
		for (Phrase phrase : this) {
			if (phrase.getId().equals(id)) {
				return phrase;
			}
			if (found == null && phrase.getVerse().equals(id)) {
				found = phrase;
			}
		}
		return found;
	}

	/** Returns the phrase of a verse element of the page ("v3a" or "3a"), or null */
	public Phrase findByElementId(String elementId) {
		return elementId != null ? findById(elementId.replaceFirst("^v(?=\\d)", "")) : null;
	}

	/** Returns the phrase playing at the time (ms), or null */
	public Phrase findAtTime(int time) {
		for (Phrase phrase : this) {
			if (time >= phrase.getOffset() && time < phrase.getEnd()) {
				return phrase;
			}
		}
		return null;
	}

	/** Joins neighbouring entries with the same id into one, ending where the last one ends */
	public void consolidate() {
		for (int i = size() - 1; i > 0; i--) {
			Phrase phrase = get(i);
			Phrase previous = get(i - 1);
			if (previous.getId().equals(phrase.getId())) {
				previous.setEnd(phrase.getOffset() + phrase.getDuration());
				remove(i);
			}
		}
	}
}
