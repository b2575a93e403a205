package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.TextEntry;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.contents.Contents;
import org.renvaren.app.lib.layout.ProjectContext;
import org.renvaren.app.lib.scripture.config.PreferenceNames;

/** A Scripture app: its book collections, contents and settings, as read from the app definition */
public class Project extends AbstractAppConfig {
	private ProjectContext context = new ProjectContext();
	private List<Project2> projects = new ArrayList<Project2>();
	private PreferenceMap referenceSettings = new PreferenceMap();
	private Contents contents = new Contents();
	private boolean partialLoad = false;
	private Document currentBook;
	private Verse currentChapter;
	private String goToReference = "";
	private boolean initialNavigation = false;

	public Project() {
		// The context is reset before the reference settings get their defaults.
		context.reset();
		PreferenceNames.addDefaults(referenceSettings);
	}

	@Override
	public ProjectContext getRootConfig() {
		return context;
	}

	/** The book collections */
	public List<Project2> getProjects() {
		return projects;
	}

	/** Returns the book collection with the id; an empty id means the first collection */
	public Project2 getProject(String id) {
		for (Project2 project : projects) {
			if (project.getId().equals(id)) {
				return project;
			}
		}
		// An unknown id gives null, except the empty id, which falls back to the first collection
		// (null when there are none).
		return StringUtils.isEmpty(id) ? getReferenceSource() : null;
	}

	/** The collection the book belongs to, or null */
	public Project2 getCollection(Document book) {
		for (Project2 project : projects) {
			if (project.containsBook(book)) {
				return project;
			}
		}
		return null;
	}

	/** The book and chapter being read (in the first pane) */
	public Document getCurrentBook() {
		return currentBook;
	}

	public void setCurrentBook(Document book) {
		currentBook = book;
	}

	public Verse getCurrentChapter() {
		return currentChapter;
	}

	public void setCurrentChapter(Verse chapter) {
		currentChapter = chapter;
	}

	/** The verse or phrase id to show once the current chapter is open ("" for none) */
	public boolean hasGoToReference() {
		return StringUtils.isNotEmpty(goToReference);
	}

	public String getGoToReference() {
		return goToReference;
	}

	public void setGoToReference(String reference) {
		goToReference = reference;
	}

	/** The book's chapters shown as pages: without the empty ones when the app hides them (null for no book) */
	public List<Verse> getVisibleChapters(Document book) {
		if (book == null) {
			return null;
		}
		// With "hide-empty-chapters" off, every page is listed, empty ones too.
		return context.getPreferences().getBoolean("hide-empty-chapters") ? book.getVisiblePages() : book.getPages();
	}

	/** Audio moves on to the next chapter by itself, except in song books, whose chapters are separate songs */
	public boolean isAutoAdvance(Document book) {
		// The book must not be null.
		return !book.isSongBook();
	}

	/** The reader's pages can't be swiped: nothing locks them in this app */
	public boolean isSwipeLocked() {
		return false;
	}

	/** There is a contents screen to go back to */
	public boolean showsBackButton() {
		return contents.hasScreens();
	}

	/** The reader opens the current chapter in its text editor */
	public boolean isInitialNavigation() {
		return initialNavigation;
	}

	public void setInitialNavigation(boolean initialNavigation) {
		this.initialNavigation = initialNavigation;
	}

	/** The page can have the app's border images: there is a page and border placements are given */
	public boolean isImageEligible(Document book, Verse page) {
		// The book is only checked for null; its content plays no part.
		return book != null && page != null && context.hasBorderPlacements();
	}

	public Project2 getOrAddBookCollection(String id) {
		for (Project2 project : projects) {
			// A null id matches the collection whose id is empty, but a new collection is built
			// with the id as given.
			if (project.getId().equals(StringUtils.nullToEmpty(id))) {
				return project;
			}
		}
		Project2 project = new Project2(id);
		projects.add(project);
		return project;
	}

	public Project2 getBookCollectionByName(String name) {
		for (Project2 project : projects) {
			for (TextEntry entry : project.getNames()) {
				// The name must not be null; case is ignored and the first collection with a
				// matching name wins.
				if (name.equalsIgnoreCase(entry.getValue())) {
					return project;
				}
			}
		}
		return null;
	}

	/** The collection whose book names are used for references that name no collection */
	public Project2 getReferenceSource() {
		return projects.isEmpty() ? null : projects.get(0);
	}

	/** The settings for writing references (separators, numerals) */
	public PreferenceMap getReferenceSettings() {
		return referenceSettings;
	}

	/** Formats a reference for display, e.g. "John 3:16-18", using the collection's book names */
	public String formatReference(Project2 collection, VerseRef ref) {
		// With no collection, or no book for the abbreviation, the abbreviation itself is shown.
		Document book = (collection != null) ? collection.findBookByAbbreviation(ref.getBook()) : null;
		String text = (book != null && StringUtils.isNotEmpty(book.getName())) ? book.getName() : ref.getBook();
		// Chapter 0 gives the book name alone, as for an introduction.
		if (ref.getChapter() > 0) {
			text += " " + ref.getChapter();
			if (ref.hasVerseStart()) {
				// Every "-" in the verse part becomes the range separator, so "16-18" with "–" set
				// reads "16–18".
				text += referenceSettings.get("ref-chapter-verse-separator")
						+ ref.formatVerses().replace("-", referenceSettings.get("ref-verse-range-separator"));
			}
		}
		return text;
	}

	public Contents getContents() {
		return contents;
	}

	/** Only the book collections are being read, not the app's styles and fonts */
	public boolean isPartialLoad() {
		return partialLoad;
	}

	/** Completes the project after the app definition has been read */
	public void finishLoad() {
		// The audio file cache is cleared before any book gets its default entries.
		clearAudioFileCache();
		for (Project2 project : projects) {
			for (Document book : project.getBooks()) {
				book.applyDefaultEntries();
			}
		}
	}
}
