/*
 * Holds one project's books together with its names, abbreviations, layout, preferences, footers,
 * metadata and reader settings. Books live in an ordered list, which sets indexes and page
 * offsets, and in a map keyed by the name given to addBook; a book added straight into the list
 * from getBooks is reached by findBookByAbbreviation only through its short-title fallback. Page
 * positions are worked out on demand by summing page and intro counts in list order.
 */
package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.PropertyList;
import org.renvaren.app.lib.common.settings.TextEntries;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.config.PreferenceNames;
import org.renvaren.app.lib.layout.ReaderSettings;

public class Project2 {
	
	private String id;
	
	private List<Document> books;

	private Map<String, Document> booksByAbbreviation;
	private TextEntries names;
	private TextEntries abbreviations;
	private PassageList layout;
	private PreferenceMap properties;
	private Label epubInfo;
	private TextEntries footers;
	private PropertyList metadata;
	private ReaderSettings readerSettings;
	private ProjectInfo info;

	private org.renvaren.app.lib.common.settings.TypedStringMap cache = null;

	private int chapterCount;

	// constructor
	public Project2(String id) {
		this.id = id;
		this.books = new ArrayList<Document>();
		this.booksByAbbreviation = new HashMap<String,Document>();
		this.names = new TextEntries();
		this.abbreviations = new TextEntries();
		this.layout = new PassageList();
		this.properties = new PreferenceMap();
		// Seeds the new preference map with default values before any caller can read it.
		PreferenceNames.addDefaults(this.properties);
		this.epubInfo = new Label();
		this.footers = new TextEntries();
		this.metadata = new PropertyList();
		this.readerSettings = new ReaderSettings();
		this.chapterCount = 0;
	}

	public String getId() {
		// Turns a null or empty id into an empty string; hasId applies the same test.
		return StringUtils.isNotEmpty(this.id) ? this.id : "";
	}
	
	/**
	 * The abbreviation becomes both short title and book id, and its BookInfo testament and group
	 * fill group and subgroup, both empty for a code BookInfo lacks. Only the exact upper-case GLO
	 * gets the glossary kind that getGlossary searches for.
	 */
	private Document createBook(String abbreviation) {
		Document document = new Document();
		document.setShortTitle(abbreviation);
		document.setBookId(abbreviation);
		if (abbreviation.equals("GLO")) {
			document.setKind(ContentType.GLOSSARY);
		}
		document.setGroup(BookInfo.getTestament(abbreviation));
		document.setSubGroup(BookInfo.getBookGroup(abbreviation));
		return document;
	}
	
	private void clearCache() {
		this.cache = null;
	}
	
	public Document findBookByType(ContentType contentType) {
		// look for first occurrence
		for (Document book : this.books) {
			if (book.getKind() == contentType) {
				return book;
			}
		}
		return null;
	}
	
	public boolean containsBook(Document book) {
		for (Document document : this.books) {
			if (document == book) {
				return true;
			}
		}
		return false;
	}
	
	public int indexOfBook(Document book) {
		int retval = -1;
		if (book != null) {
			retval = this.books.indexOf(book);
		}
		return retval;
	}
	
	/**
	 * Starting at -1 makes offset the zero-based number of each book's last page. For a book with
	 * 3 pages and 1 intro followed by one with 5 pages, offset becomes 3 then 8, so pages 0 to 3
	 * give the first book, 4 to 8 the second, and 9 or more null. Negative counts add nothing.
	 */
	public Document getBookAt(int pageNumber) {
		int offset = -1;
		Document answer = null;
		
		for (Document book : this.getBooks()) {
			if (book.getPageCount() >= 0) {
				offset += book.getPageCount();
			}
			if (book.getIntroCount() >= 0) {
				offset += book.getIntroCount();
			}
			if (pageNumber <= offset) {
				answer = book;
				break;
			}
		}
		
		return answer;
	}
	
	public Document addBook(String name) {
		Document book = createBook(name);
		this.books.add(book);
		// A second addBook with the same name replaces the map entry but leaves both books in the
		// list.
		this.booksByAbbreviation.put(name, book);
		clearCache();
		return book;
	}

	public boolean hasId() {
		return StringUtils.isNotEmpty(this.id);
	}

	/**
	 * Returns the zero-based first page of the book, the sum of page and intro counts of the books
	 * before it; in the example above the second book starts at 4. A book not in the list gets the
	 * total of all books, and null gets 0.
	 */
	public int getBookOffset(Document book) {
		if (book != null) {
			int offset = 0;
			for (Document b : this.books) {
				if (b == book) {
					return offset;
				}
				
				if (b.getPageCount() >= 0) {
					offset += b.getPageCount();
				}
				offset = b.getIntroCount() >= 0 ? offset + b.getIntroCount() : offset;
			}
			return offset;
		}
		return 0;
	}

	public List<Document> getBooks() {
		return this.books;
	}

	public void setInfo(ProjectInfo info) {
		this.info = info;
	}

	/**
	 * The map is checked first; the fallback compares short titles case-sensitively and returns
	 * the first match in list order, or null.
	 */
	public Document findBookByAbbreviation(String id) {
		Document document = this.booksByAbbreviation.get(id);
		if (document == null) {
			// if not found, fall back to matching the short title
			for (Document d : this.books) {
				if (d.getShortTitle().equals(id)) {
					document = d;
					break;
				}
			}
		}
		return document;
	}

	/**
	 * Returns the short title of the first book whose name or abbreviation matches ignoring case,
	 * also accepting the abbreviation with one trailing period, such as Gen. for Gen; a null name
	 * throws NullPointerException once there is a book.
	 */
	public String getBookIdByName(String name) {
		String answer = null;

		for (Document document : getBooks()) {
			// compare against name, abbreviation, or abbreviation followed
			// by a period
			if (name.equalsIgnoreCase(document.getName())
					|| (name.equalsIgnoreCase(document.getAbbreviation()))
					|| (name.equalsIgnoreCase(document.getAbbreviation() + "."))) {
				answer = document.getShortTitle();
				break;
			}
		}
		return answer;
	}

	public Document getFirstBook() {
		Document retval = null;
		List<Document> books = getBooks();
		if (books.size() > 0) {
			retval = books.get(0);
		}
		return retval;
	}

	/**
	 * Collects each distinct non-empty subgroup in the order first seen, so several books of one
	 * group add a single entry.
	 */
	public List<String> getBookNames() {
		List<String> names = new ArrayList<String>();
		for (Document comp : this.books) {
			String testament = comp.getSubGroup();
			if (StringUtils.isNotEmpty(testament) && !names.contains(testament)) {
				names.add(testament);
			}
		}
		return names;		
	}

	public List<String> findNamesEndingWith(String message) {
		List<String> names = new ArrayList<String>();
		for (Document book: this.getBooks()) {
			// A book whose name and abbreviation both end with message adds two entries here,
			// though countNamesEndingWith counts it once.
			if (book.getName().endsWith(message)) {
				names.add(book.getName());
			}
			if (book.getAbbreviation().endsWith(message)) {
				names.add(book.getAbbreviation());
			}
		}
		return names;
	}

	public int countNamesEndingWith(String message) {
		int nEnding = 0;
		for (Document book: this.getBooks()) {
			if (book.getName().endsWith(message) ||
				book.getAbbreviation().endsWith(message)) {
				nEnding++;
			}
		}
		return nEnding;
	}

	public void addChapters(int chapterCount) {
		// Zero and negative counts are ignored, so the total never drops.
		if (chapterCount > 0) {
			this.chapterCount += chapterCount;
		}
	}

	public PassageList getLayout() {
		return this.layout;
	}

	public Document getGlossary() {
		return findBookByType(ContentType.GLOSSARY);
	}

	public void addComment(String comment) {
		TextEntries abbreviations = getAbbreviationList();
		// Writes into the abbreviation list under its default key, which getDisplayName reads
		// before the names.
		abbreviations.putValue(TextEntries.DEFAULT_KEY, comment);
	}

	public int getBookIndex(String bookID) {
		return indexOfBook(findBookByAbbreviation(bookID));
	}

	public boolean hasBooks() {
		return this.books.size() > 0;
	}

	public TextEntries getNames() {
		return this.names;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TextEntries getAbbreviationList() {
		return this.abbreviations;
	}

	public Label getEpubInfo() {
		return this.epubInfo;
	}

	public TextEntries getFooters() {
		return this.footers;
	}

	public boolean hasFooters() {
		return !this.footers.isEmpty();
	}

	public PropertyList getMetadata() {
		return this.metadata;
	}

	public int getChapterCount() {
		return this.chapterCount;
	}

	public String getDisplayName() {
		// Falls back to the names only when the first abbreviation value is empty by
		// StringUtils.isEmpty.
		String s = getAbbreviationList().getFirstNonEmptyValue();
		if (StringUtils.isEmpty(s)) {
			s = getNames().getFirstNonEmptyValue();
		}
		return s;
	}

	/**
	 * Get list of project options or settings
	 */
	public PreferenceMap getProperties() {
		return this.properties;
	}

	public boolean isRightToLeft() {
		return getReaderSettings().isRightToLeft();
	}

	public ReaderSettings getReaderSettings() {
		return this.readerSettings;
	}
}
