/*
 * Holds one verse-level unit of a document: an ordered marker list, optional audio, image, file
 * path and timeline, notes, and lazily created user annotations. The empty flag starts true;
 * adding a marker with text or a non-empty image name sets it false, setFilePath sets it either
 * way, and clearMarkers resets it. Scans treat markers keyed v with a non-empty value as verse
 * numbers and use a StyleMap to find the section headings that bound the section searches.
 */
package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.usfm.convert.StyleCategory;
import org.renvaren.app.lib.usfm.convert.StyleMap;
import org.renvaren.app.lib.core.words.Term;
import org.renvaren.app.lib.core.words.TermList;

public class Verse {
	private int index;
	private int verse;
	private String reference;
	private String pendingText;
	private String filePath;
	private boolean introduction;
	private org.renvaren.app.lib.common.settings.Decoration timeline;
	private AnnotationList markers;
	
	// cached list of verse numbers found in the markers
	private List<String> verseTexts;
	
	private AudioChapter audio;
	private org.renvaren.app.lib.annotation.AnnotationList annotations;
	
	private Document2 notes;

	private boolean empty;
	private String imageFilename;
	
	public Verse(int index, int verse) {
		this.index = index;
		this.verse = verse;
		this.reference = null;
		this.pendingText = null;
		this.audio = null;
		this.imageFilename = null;
		this.timeline = null;
		this.markers = new AnnotationList();
		this.empty = true;
		this.notes = new Document2();
		this.introduction = false;
		this.filePath = null;
		this.verseTexts = null;
	}
	
	public int getIndex() {
		return this.index;
	}

	public AnnotationList getMarkers() {
		return this.markers;
	}

	private void updateEmpty(String value) {
		// Removes every period before testing, so text made only of periods, such as '...', leaves
		// the verse empty; a null value throws NullPointerException.
		this.empty = StringUtils.isEmpty(value.replaceAll("\\.", ""));
	}
	
	public Annotation addMarkerFields(String key, String value, String text) {
		value = StringUtils.normalize(value);
		Annotation marker = new Annotation(key, value, text);
		this.markers.add(marker);
		this.verseTexts = null;
		// Checked only while still empty, so once one marker has content, later empty markers
		// cannot make the verse empty again.
		if (this.empty) {
			updateEmpty(text);
		}
		return marker;
	}
	
	public Annotation addMarker(Annotation marker) {
		this.markers.add(marker);
		this.verseTexts = null;
		if (this.empty) {
			updateEmpty(marker.getText());
		}
		return marker;
	}

	/**
	 * Resets the flag, pending text, notes, file path and verse cache together, leaving audio,
	 * image, timeline, reference and annotations as they were.
	 */
	public void clearMarkers() {
		this.markers.clear();
		clearPendingText();
		this.empty = true;		
		this.notes.clearAll();
		this.filePath = null;
		this.verseTexts = null;
	}
	
	public boolean hasContent() {
		return !this.empty;
	}

	public String getImageFilename() {
		return imageFilename;
	}
	
	public void setImageFilename(String value) {
		this.imageFilename = value;
		// A non-empty name marks the verse as having content, while an empty one leaves the flag
		// unchanged.
		if (StringUtils.isNotEmpty(value)) {
			this.empty = false;
		}
	}

	public boolean hasImageFilename() {
		return StringUtils.isNotEmpty(this.imageFilename);
	}
	
	public boolean hasFilePath() {
		return this.filePath != null ? !this.filePath.isEmpty() : false;
	}

	public String getReference() {
		return this.reference;
	}

	public org.renvaren.app.lib.annotation.AnnotationList getAnnotations() {
		// Created on first request; hasAnnotations reads the field directly and gives false while
		// it is still null.
		if (this.annotations == null) {
			this.annotations = new org.renvaren.app.lib.annotation.AnnotationList();
		}
		return this.annotations;
	}

	public void setAnnotations(org.renvaren.app.lib.annotation.AnnotationList annotations) {
		this.annotations = annotations;
	}

	public boolean hasAnnotations() {
		return this.annotations == null ? false : !this.annotations.isEmpty();
	}

	public String getVerseText(int offset) {
		return StringUtils.padLeft(getVerseString(), offset);
	}

	public String getVerseString() {
		return Integer.toString(this.verse);
	}

	public String getPendingText() {
		return this.pendingText;
	}
	
	public void clearPendingText() {
		this.pendingText = null;
	}

	public boolean hasReference() {
		return StringUtils.isNotEmpty(this.reference);
	}

	public AudioChapter getAudio() {
		return this.audio;
	}

	public void setAudio(AudioChapter audio) {
		this.audio = audio;
	}

	public boolean hasAudio() {
		return this.audio != null;
	}

	public boolean isParsed() {
		return hasAudio() ? getAudio().hasPhrases() : false;		
	}

	public String getDisplayReference() {
		return StringUtils.isNotEmpty(this.reference) ? this.reference : Integer.toString(this.verse);
	}

	public String getFirstVerseText() {
		for (Annotation marker : this.markers) {
			if (marker.getKey().equals("v")) {
				if (StringUtils.isNotEmpty(marker.getValue())) {
					return marker.getValue();
				}
			}
		}
		return "";
	}

	public String getLastVerseText() {
		for (int i = this.markers.size() - 1; i >= 0; i--) {
			Annotation marker = this.markers.get(i);
			
			if (marker.getKey().equals("v")) {
				if (StringUtils.isNotEmpty(marker.getValue())) {
					return marker.getValue();
				}
			}
		}
		return "";
	}

	public int getVerse() {
		return this.verse;
	}

	public List<String> getVerseTexts() {
		// Built once from the non-empty v values in marker order and reused until addMarker,
		// addMarkerFields or clearMarkers sets it to null; edits made directly on the list from
		// getMarkers do not reset it.
		if (this.verseTexts == null) {
			this.verseTexts = new ArrayList<String>();
			for (Annotation marker : this.markers) {
				if (marker.getKey().equals("v")) {
					if (StringUtils.isNotEmpty(marker.getValue())) {
						this.verseTexts.add(marker.getValue());
					}
				}
			}
		}
		return this.verseTexts;
	}
	
	public boolean hasFirstVerseText() {
		return StringUtils.isNotEmpty(getFirstVerseText());
	}

	public org.renvaren.app.lib.annotation.Annotation addBookmark(Term term, String title, Date date) {
		org.renvaren.app.lib.annotation.Annotation bookmark = getAnnotations().addBookmark(term, title, date);
		clearPendingText();
		return bookmark;
	}

	public boolean hasChapterMarker() {
		// scan the first five markers for a chapter marker (c key)
		boolean found = false;
		for (int i = 0; i < Math.min(5,  this.markers.size()); i++) {
			if (this.markers.get(i).getKey().equals("c")) {
				// The first c marker found decides: an empty value gives false even if a later one
				// among the five has a value.
				found = StringUtils.isNotEmpty(this.markers.get(i).getValue());
				break;
			}
		}
		return found;
	}

	public void setReference(String value) {
		this.reference = value;
	}

	public Document2 getNotes() {
		return this.notes;
	}

	public void setTimeline(org.renvaren.app.lib.common.settings.Decoration table) {
		this.timeline = table;
	}

	public org.renvaren.app.lib.common.settings.Decoration getTimeline() {
		return this.timeline;
	}

	public boolean hasTimeline() {
		return this.timeline != null;
	}

	public boolean isIntroduction() {
		return this.introduction;
	}

	public void setIntroduction(boolean introduction) {
		this.introduction = introduction;
	}

	public void removeHighlights(TermList terms) {
		getAnnotations().removeHighlights(terms);
		clearPendingText();
	}

	public void addHighlights(TermList terms, int color,	Date now) {
		getAnnotations().addHighlights(terms, color, now);
		clearPendingText();
	}

	public void addNote(VerseRef location, Term term, String text, Date now) {
		getAnnotations().addNote(location, term, text, now);
		clearPendingText();
	}

	public void setPendingText(String text) {
		this.pendingText = text;
	}
	
	/**
	 * Remembers the first verse seen since the latest section heading, stopping at the v marker
	 * that equals verseNumber. With v 1, v 2, a heading, v 3, v 4 and verseNumber 4, the result is
	 * 1, then empty at the heading, then 3. If verseNumber is never found the start of the last
	 * section comes back.
	 */
	public String getSectionStartVerse(String verseNumber, StyleMap styleMap) {
		String lastVerseNumber = "";
		if (StringUtils.isNotEmpty(verseNumber)) {
			for (Annotation marker : this.markers) {
				if (marker.getKey().equals("v") && StringUtils.isNotEmpty(marker.getValue())) {
					if (StringUtils.isEmpty(lastVerseNumber)) {
						lastVerseNumber = marker.getValue();
					}
					if (marker.getValue().equals(verseNumber)) {
						break;
					}
				}
				
				// a section heading resets the result
				if (styleMap.hasCategory(marker.getKey(), StyleCategory.SECTION_HEADING)) {
					lastVerseNumber = "";
				}
			}
		}
		return lastVerseNumber;
	}
	
	public String getLastSectionStartVerse(StyleMap styleMap) {
		String lastVerseNumber = getLastVerseText();
		return StringUtils.isNotEmpty(lastVerseNumber)
				? getSectionStartVerse(lastVerseNumber, styleMap) : "";
	}

	/**
	 * Returns the non-empty v value just before the match, an empty string when the match is the
	 * first verse, and the last v value when nothing matches.
	 */
	public String getVerseBefore(String verseNumber) {
		String lastVerseNumber = "";
		for (Annotation marker : this.markers) {
			if (marker.getKey().equals("v") && StringUtils.isNotEmpty(marker.getValue())) {
				if (marker.getValue().equals(verseNumber)) {
					break;
				}
				lastVerseNumber = marker.getValue();
			}
		}
		return lastVerseNumber;
	}
	
	/**
	 * Starts tracking at the matching v marker and returns the latest verse when the next heading
	 * arrives: v 3, v 4, a heading, v 5 with verseNumber 3 gives 4. Earlier headings are ignored
	 * while lastVerse is empty, and with no later heading the unit's last verse is returned.
	 */
	public String getSectionEndVerse(String verseNumber, StyleMap styleMap) {
		String lastVerse = "";
		
		// from the given verse number on, track the latest verse number
		// until a section heading is reached
		boolean verseFound = false;
		if (StringUtils.isNotEmpty(verseNumber)) {
			for (Annotation marker : this.markers) {
				if (StringUtils.isNotEmpty(marker.getKey())) {
					if (marker.getKey().equals("v") && StringUtils.isNotEmpty(marker.getValue())) {
						if (marker.getValue().equals(verseNumber)) {
							verseFound = true;
						}
						if (verseFound) {
							lastVerse = marker.getValue();
						}
					}
					if (StringUtils.isNotEmpty(lastVerse)
							&& styleMap.hasCategory(marker.getKey(), StyleCategory.SECTION_HEADING)) {
						return lastVerse;
					}
				}
			}
		}
		return lastVerse;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String value) {
		this.filePath = value;
		// Unlike the marker and image setters, this can also mark the verse empty again, when the
		// path is null or empty.
		this.empty = StringUtils.isEmpty(value);
	}

}
