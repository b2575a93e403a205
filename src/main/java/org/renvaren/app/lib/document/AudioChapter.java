package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.settings.ContentKind;
import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.common.util.StringUtils;

/** The audio of one chapter (page) of a book: its files, timing and phrases */
public class AudioChapter {
	// without a known duration a chapter is given this long (ms)
	private static final int FALLBACK_DURATION = 5000;

	private int number;
	private PlayMode playMode = PlayMode.NONE;
	// the whole chapter as one timed entry; its text is the song title
	private Phrase timing = new Phrase("", 0, 0);
	private PhraseList phrases = new PhraseList();
	private ResourceSpec audioFile = new ResourceSpec();
	private ResourceSpec backgroundFile = new ResourceSpec();
	private List<ResourceSpec> phraseFiles = new ArrayList<ResourceSpec>();
	private String timingFilename;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public PlayMode getPlayMode() {
		return playMode;
	}

	public void setPlayMode(PlayMode playMode) {
		this.playMode = playMode;
	}

	public Phrase getTiming() {
		return timing;
	}

	/** Sets the duration of the chapter in milliseconds */
	public void setDuration(String duration) {
		timing.setEnd(timing.getOffset() + StringUtils.toInt(duration));
	}

	public boolean hasTimedEntry() {
		return timing.getDuration() > 0;
	}

	public int getFallbackDuration() {
		return FALLBACK_DURATION;
	}

	public boolean isSong() {
		return StringUtils.isNotEmpty(timing.getText());
	}

	public PhraseList getPhrases() {
		return phrases;
	}

	public boolean hasPhrases() {
		return !phrases.isEmpty();
	}

	/** The phrase timings have been read */
	public boolean isParsed() {
		return hasPhrases();
	}

	/** A timing file is given but not read yet */
	public boolean isPending() {
		return StringUtils.isNotEmpty(timingFilename) && !isParsed();
	}

	public String getTimingFilename() {
		return timingFilename;
	}

	public void setTimingFilename(String timingFilename) {
		this.timingFilename = timingFilename;
	}

	public boolean matchesKind(ContentKind kind) {
		return audioFile.getKind() == kind;
	}

	public ResourceSpec getAudioFile() {
		return audioFile;
	}

	/** The chapter has audio: one file, or a file per phrase */
	public boolean hasAudioFile() {
		return hasFile() || hasMultipleFiles();
	}

	/** One file plays the chapter (for FCBH sources its name comes from the service) */
	public boolean hasFile() {
		return audioFile.hasPrimaryPath() || matchesKind(ContentKind.FCBH);
	}

	public boolean hasMultipleFiles() {
		return !phraseFiles.isEmpty();
	}

	/** The files of the phrases, in playing order */
	public List<ResourceSpec> getFiles() {
		return phraseFiles;
	}

	public ResourceSpec getBackgroundFile() {
		return backgroundFile;
	}

	/** Adds the file of one phrase, for books with a file per phrase */
	public ResourceSpec addPhraseFile() {
		ResourceSpec file = new ResourceSpec();
		phraseFiles.add(file);
		return file;
	}
}
