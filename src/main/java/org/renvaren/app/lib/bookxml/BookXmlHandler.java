/*
 * Reads a book-collection XML document as SAX events and stores what it finds in a Project:
 * collections, books, reader styles, audio chapters and files, footers, features, layouts and page
 * images. startElement and endElement share cursor fields (collection, book, styles, layout, audio
 * chapter, page number) that start tags set and end tags clear, so each value lands in whatever
 * object is open at that point. Attribute values from a filename start tag are held in fields
 * until its end tag supplies the path text. When the document ends, endDocument may clear an
 * unused audio source list, finishes the project load, fills UI fonts, turns layout collection
 * names into ids and moves reference preferences into the reference settings.
 */
package org.renvaren.app.lib.bookxml;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.AudioFileMode;
import org.renvaren.app.lib.document.BookInfo;
import org.renvaren.app.lib.document.ContentType;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Label;
import org.renvaren.app.lib.document.OutputFormat;
import org.renvaren.app.lib.document.PlayMode;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.ProjectInfo;
import org.renvaren.app.lib.html.PaneLayout;
import org.renvaren.app.lib.layout.Layout;
import org.renvaren.app.lib.layout.LayoutCollectionType;
import org.renvaren.app.lib.layout.ReaderSettings;
import org.renvaren.app.lib.layout.ScreenKey;
import org.renvaren.app.lib.usfm.convert.MarkerStyle;
import org.renvaren.app.lib.usfm.convert.StyleCategory;
import org.renvaren.app.lib.usfm.convert.StyleKind;
import org.renvaren.app.lib.common.settings.ContentEntry;
import org.renvaren.app.lib.common.settings.ContentKind;
import org.renvaren.app.lib.common.settings.ContentList;
import org.renvaren.app.lib.common.settings.Decoration;
import org.renvaren.app.lib.common.settings.Preference;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.PropertyList;
import org.renvaren.app.lib.common.settings.RegexReplacementList;
import org.renvaren.app.lib.common.settings.Resource;
import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.common.settings.TextDirection;
import org.renvaren.app.lib.common.settings.TextEntries;
import org.renvaren.app.lib.common.settings.fonts.FontFace;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.MarkerSet;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.util.NumeralSystem;
import org.renvaren.app.lib.common.util.StringUtils;
import org.xml.sax.Attributes;

/**
 * This class manages the reading of an XML file containing the book
 * collections and their books and storing the data into a Project data object
 * model, including styles, audio files, layouts and features.
 */
public class BookXmlHandler extends org.renvaren.app.lib.common.xml.BaseXmlHandler
{
	/**
	 * Moves one preference, found by id, from the first map to the second, keeping its name and
	 * value. When the first map has no such preference, neither map changes. applyFormatting uses
	 * it to shift reference-format settings out of the root preferences.
	 */
	private void moveSetting(String inId, PreferenceMap inPrefs1, PreferenceMap inPrefs2)
	{
		Preference prf = inPrefs1.find(inId);

		if (prf != null)
		{
			inPrefs2.put(prf.getName(), prf.getValue());
			inPrefs1.remove(prf);
		}
	}

	/**
	 * Offers the same font family to the ten UI markers listed below: book and chapter selectors,
	 * list and grid buttons, group titles, chapter, intro and verse buttons, and song number and
	 * title. A null set is skipped. A marker that already has a font-family keeps it, because
	 * setFontFamily only fills empty ones.
	 */
	private void applyUiFonts(MarkerSet inSet, String inFnt)
	{
		if (inSet != null)
		{
			setFontFamily(inSet, "ui.selector.book", inFnt);
			setFontFamily(inSet, "ui.selector.chapter", inFnt);
			setFontFamily(inSet, "ui.button.book-list", inFnt);
			setFontFamily(inSet, "ui.button.book-grid", inFnt);
			setFontFamily(inSet, "ui.text.book-group-title", inFnt);
			setFontFamily(inSet, "ui.button.chapter-number", inFnt);
			setFontFamily(inSet, "ui.button.chapter-intro", inFnt);
			setFontFamily(inSet, "ui.button.verse-number", inFnt);
			setFontFamily(inSet, "ui.song.number", inFnt);
			setFontFamily(inSet, "ui.song.title", inFnt);
		}
	}

	/**
	 * Sets font-family on one marker only when the marker exists in the set and its font-family is
	 * empty, so a family read from the XML is kept and the default passed in never replaces it.
	 */
	private void setFontFamily(MarkerSet inSet, String inMkr, String inFnt)
	{
		Marker mkr = inSet.getMarker(inMkr);

		if (mkr != null && StringUtils.isEmpty(mkr.getProperty("font-family")))
		{
			mkr.setProperty("font-family", inFnt);
		}
	}

	/**
	 * Called last in endDocument. It moves seven reference and numeral preferences from the root
	 * preferences into the project's reference settings. Then, only when no text-direction tag
	 * gave a direction during parsing, it takes the direction from the body marker's default and
	 * applies it to every collection.
	 */
	private void applyFormatting()
	{
		PreferenceMap mainPrefs = project.getRootConfig().getPreferences();
		PreferenceMap layoutPrefs = project.getReferenceSettings();

		moveSetting("show-scripture-refs", mainPrefs, layoutPrefs);
		moveSetting("ref-chapter-verse-separator", mainPrefs, layoutPrefs);
		moveSetting("ref-verse-range-separator", mainPrefs, layoutPrefs);
		moveSetting("ref-verse-list-separator", mainPrefs, layoutPrefs);
		moveSetting("ref-chapter-range-separator", mainPrefs, layoutPrefs);
		moveSetting("ref-chapter-list-separator", mainPrefs, layoutPrefs);
		moveSetting("numerals-type", mainPrefs, layoutPrefs);
		// textDirectionSet is raised by any text-direction tag with a value, at book or collection
		// level, so one explicit direction anywhere stops the body-marker direction from being
		// applied to all collections.
		if (!textDirectionSet)
		{
			String sDir = project.getRootConfig().formatMarkerDefault("body", "direction");
			if (StringUtils.isNotEmpty(sDir))
			{
				// Only the text RTL, in any letter case, gives right-to-left; any other non-empty
				// value gives left-to-right. For example "rtl" maps to RIGHT_TO_LEFT and "auto"
				// maps to LEFT_TO_RIGHT.
				TextDirection dir = sDir.equalsIgnoreCase("RTL") ? TextDirection.RIGHT_TO_LEFT
						: TextDirection.LEFT_TO_RIGHT;
				for (Project2 proj : project.getProjects())
				{
					proj.getReaderSettings().setDirection(dir);
				}
			}
		}
	}

	/**
	 * Skipped for a partial load. The root marker set gets the default font's family, or an empty
	 * string when there is no default font. Each collection's marker set gets that collection's
	 * own font family, and each book with disabled reader settings gets its own family.
	 */
	private void applyCollectionFonts()
	{
		if (!project.isPartialLoad())
		{
			FontFace ss = project.getRootConfig().getFonts().getDefaultFont();
			String fnt = ss != null ? ss.getFamily() : "";

			applyUiFonts(project.getRootConfig().getMarkers(), fnt);
			for (Project2 proj : project.getProjects())
			{
				fnt = proj.getReaderSettings().getFontFamily();
				applyUiFonts(proj.getReaderSettings().getFormat(), fnt);
				for (Document doc : proj.getBooks())
				{
					// Only books whose reader settings are disabled are filled. startElement and
					// getStyle disable a book's settings when they write style values to it.
					if (!doc.getReaderSettings().isEnabled())
					{
						fnt = doc.getReaderSettings().getFontFamily();
						applyUiFonts(doc.getReaderSettings().getFormat(), fnt);
					}
				}
			}
		}
	}

	/**
	 * Called at the end of each book during a full load. When the selected audio source is of kind
	 * FCBH and the book is in the New Testament, it adds an audio chapter for every chapter number
	 * from 1 to the book's chapter count that has none yet. Each added chapter's audio file is
	 * tagged with the selected source id. For a book with 16 chapters where chapters 1 and 2 came
	 * from the XML, entries 3 to 16 are added.
	 */
	private void fillChapterNumbers()
	{
		ContentEntry content = project.getRootConfig().getAudioSources().findEntry(project.getRootConfig().getAudioSources().getSelectedId());

		if (content != null && content.getKind() == ContentKind.FCBH)
		{
			boolean newTest = BookInfo.isNewTestament(currentBook.getBookId());
			int maxChaps = BookInfo.getChapterCount(currentBook.getBookId());
			if (newTest)
			{
				for (int n = 1; n <= maxChaps; n++)
				{
					if (currentBook.getSongByNumber(n) == null)
					{
						currentBook.addSongEntry(n).getAudioFile().setTypeCode(project.getRootConfig().getAudioSources().getSelectedId());
					}
				}
			}
		}
	}

	/**
	 * This method retrieves the style for the marker specified, from the
	 * current book or book collection if there is one.
	 *
	 * @param inMarker The name of the marker
	 * @param inWS The marker set used when there is no current book or
	 *            collection
	 * @return The marker object representing the marker
	 */
	@Override
	protected Marker getStyle(String inMarker, MarkerSet inWS)
	{
		// Uses the innermost open scope: the current book's format, else the current collection's,
		// else the set passed in. A lookup through a book or collection also disables that scope's
		// reader settings. applyCollectionFonts later relies on this when it picks which books get
		// their own UI fonts.
		Marker style = null;

		if (currentBook != null)
		{
			style = super.getStyle(inMarker, currentBook.getReaderSettings().getFormat());
			currentBook.getReaderSettings().setEnabled(false);
		}
		else
		{
			if (currentCollection != null)
			{
				style = super.getStyle(inMarker, currentCollection.getReaderSettings().getFormat());
				currentCollection.getReaderSettings().setEnabled(false);
			}
			else
			{
				style = super.getStyle(inMarker, inWS);
			}
		}
		return style;
	}

	/**
	 * Cursor fields shared by startElement and endElement. Most are set by a start tag and cleared
	 * by the matching end tag (book, books, audio, layout, page), so nested tags know which object
	 * they belong to.
	 */
	private Document currentBook = null;
	private Project2 currentCollection = null;
	private AudioChapter currentAudioChapter = null;
	private ResourceSpec audioFile = null;
	private Label epubInfo = null;
	private Layout currentLayout = null;
	private ReaderSettings currentStyles = null;
	/**
	 * Page number from the latest page tag, and -1 outside a page. An audio tag without a chapter
	 * attribute uses it as its chapter number, and -1 there means no audio chapter is opened.
	 */
	private int pageNumber = -1;
	/**
	 * footerLang holds the lang attribute of the latest footer, collection name or collection
	 * abbreviation tag. footerText builds the footer HTML across the nested a, b, i and u tags.
	 */
	private String footerLang = null;
	private String footerText = null;
	/**
	 * These hold values read from a filename or background-filename start tag until its end tag
	 * supplies the path text. When the attribute is missing or not an integer, length falls back
	 * to 0 and volume to 100.
	 */
	private String audioId = null;
	private String audioSrc = null;
	/**
	 * Set when an audio tag inside a book opens an audio chapter. endDocument may clear the audio
	 * source list only while this is false.
	 */
	private boolean hasChapterAudio = false;
	private int volume = 100;
	private int length = 0;
	private String obfuscationKey = null;
	private boolean textDirectionSet = false;
	/**
	 * Screen keys from layout-collection tags that gave a name instead of an id. endDocument swaps
	 * each name for the matching collection's id once all collections have been read.
	 */
	private List<ScreenKey> layoutCollections = new ArrayList<ScreenKey>();

	private Project project;

	/**
	 * This method initializes the object.
	 */
	public BookXmlHandler()
	{
	}

	/**
	 * This method handles each XML tag, identified by the beginning of the tag.
	 *
	 * @param inTag The tag name
	 * @param inAtts The attributes found in the tag
	 */
	@Override
	protected void startElement(String inTag, Attributes inAtts)
	{
		super.startElement(inTag, inAtts);
		if (inTag.equals("books"))
		{
			String id = inAtts.getValue("id");
			currentCollection = project.getOrAddBookCollection(id);
			String lang = inAtts.getValue("lang");
			if (StringUtils.isNotEmpty(lang))
			{
				currentCollection.getReaderSettings().setLanguageCode(lang);
			}
			// Opens the collection scope. currentStyles points at its reader settings, so style
			// tags that come before any book apply to the collection.
			currentStyles = currentCollection.getReaderSettings();
		} else if (inTag.equals("book"))
		{
			// A book tag without an id leaves currentBook as it was, which is null after the
			// previous book ended, so its child tags target no book.
			String bk_id = inAtts.getValue("id");

			if (bk_id != null)
			{
				// This needs an open books element, because currentCollection is dereferenced
				// here. A book already in the collection with this abbreviation is reused rather
				// than added again.
				currentBook = currentCollection.findBookByAbbreviation(bk_id);
				if (currentBook == null)
					currentBook = currentCollection.addBook(bk_id);

				String bk_type = inAtts.getValue("type");

				// A missing type resets the kind to ContentType.DEFAULT, even on a reused book.
				if (bk_type != null)
				{
					ContentType type = ContentType.fromKey(bk_type);
					currentBook.setKind(type);
				}
				else
				{
					currentBook.setKind(ContentType.DEFAULT);
				}

				String bk_group = inAtts.getValue("group");
				if (bk_group != null)
				{
					currentBook.setGroup(bk_group);
				}

				String bk_subGroup = inAtts.getValue("subgroup");
				if (bk_subGroup != null)
				{
					currentBook.setSubGroup(bk_subGroup);
				}

				String bk_format = inAtts.getValue("format");
				if (bk_format != null)
				{
					// Only "html", in any case, gives HTML output; any other value gives SFM. A
					// missing attribute leaves the format as it was.
					OutputFormat fmt = bk_format.equalsIgnoreCase("html")
							? OutputFormat.HTML : OutputFormat.SFM;
					currentBook.setFormat(fmt);
				}
			}
		} else if (inTag.equals("book-collection-name")
				|| inTag.equals("book-collection-abbrev"))
		{
			// The lang is kept for endElement, which stores the name or abbreviation text under
			// it, or under the default key when it is null or empty.
			footerLang = inAtts.getValue("lang");
		} else if (inTag.equals("styles-info"))
		{
			// Points the style tags that follow at the innermost open scope. If neither a book nor
			// a collection is open, currentStyles keeps its previous value.
			if (currentBook != null)
			{
				currentStyles = currentBook.getReaderSettings();
			} else if (currentCollection != null)
			{
				currentStyles = currentCollection.getReaderSettings();
			}
		} else if (inTag.equals("text-direction") && currentStyles != null)
		{
			// Each style tag with a non-empty value writes to currentStyles and disables those
			// settings. applyCollectionFonts later fills UI fonts only for books whose settings
			// are disabled. Style tags are ignored while currentStyles is null.
			String sDir = inAtts.getValue("value");
			if (StringUtils.isNotEmpty(sDir))
			{
				currentStyles.setDirection(TextDirection.fromCode(sDir));
				currentStyles.setEnabled(false);
				textDirectionSet = true;
			}
		} else if (inTag.equals("text-font") && currentStyles != null)
		{
			String sFont = inAtts.getValue("family");
			if (StringUtils.isNotEmpty(sFont))
			{
				currentStyles.setFontFamily(sFont);
				currentStyles.setEnabled(false);
			}
		} else if (inTag.equals("text-size") && currentStyles != null)
		{
			String sSize = inAtts.getValue("value");
			if (StringUtils.isNotEmpty(sSize))
			{
				int nSize = StringUtils.toInt(sSize);

				currentStyles.setFontSize(nSize);
				currentStyles.setEnabled(false);
			}
		} else if (inTag.equals("numeral-system") && currentStyles != null)
		{
			String sNum = inAtts.getValue("value");
			if (StringUtils.isNotEmpty(sNum))
			{
				currentStyles.setNumeralSystem(NumeralSystem.fromValue(sNum));
				currentStyles.setEnabled(false);
			}
		} else if (inTag.equals("language-code") && currentStyles != null)
		{
			String sLang = inAtts.getValue("value");
			if (StringUtils.isNotEmpty(sLang))
			{
				currentStyles.setLanguageCode(sLang);
				currentStyles.setEnabled(false);
			}
		} else if (inTag.equals("audio"))
		{
			// Both audio targets are reset first, so a chapter or file from an earlier audio tag
			// cannot receive this tag's filenames.
			currentAudioChapter = null;
			audioFile = null;
			if (currentBook != null)
			{
				// The chapter attribute overrides the enclosing page number. For example, inside a
				// page with num 3, an audio tag opens chapter 3, while an audio tag with chapter 5
				// opens chapter 5. With neither, chapNum stays -1, no chapter is opened, and
				// filename tags in this audio element are dropped.
				int chapNum = pageNumber;
				String audioChap = inAtts.getValue("chapter");
				if (audioChap != null)
				{
					chapNum = StringUtils.toInt(audioChap);
				}

				if (chapNum >= 0)
				{
					currentAudioChapter = currentBook.getSongByNumber(chapNum);
					if (currentAudioChapter == null)
						currentAudioChapter = currentBook.addSongEntry(chapNum);
					hasChapterAudio = true;
				}
				if (currentAudioChapter != null)
				{
					String audBG = inAtts.getValue("background");
					if (audBG != null)
					{
						currentAudioChapter.setPlayMode(PlayMode.fromValue(audBG));
					}
				}
				if (currentAudioChapter != null)
				{
					String audLen = inAtts.getValue("duration");
					if (audLen != null)
					{
						currentAudioChapter.setDuration(audLen);
					}
				}
			} else
			{
				// Outside a book, the audio belongs to the project as a whole: a new project audio
				// file is added, and the filename end tag fills it in later.
				audioFile = project.addAudioFile("");
			}
		} else if (inTag.equals("audio-source"))
		{
			// an audio source: its id starts with the code of its kind (ContentKind), e.g. "d1" for downloads
			ContentEntry source = project.getRootConfig().getAudioSources().addEntry(inAtts.getValue("id"));
			source.setKind(ContentKind.fromCode(source.getId().substring(0, 1)));
			source.setLink(StringUtils.nullToEmpty(inAtts.getValue("address")));
			source.setDamId(StringUtils.nullToEmpty(inAtts.getValue("dam-id")));
			source.setApiKey(StringUtils.nullToEmpty(inAtts.getValue("api-key")));
		} else if (inTag.equals("audio-story-book"))
		{
			if (currentBook != null)
			{
				String audMode = inAtts.getValue("mode");
				if (audMode != null)
				{
					currentBook.setMode(AudioFileMode.fromValue(audMode));
				}
			}
		} else if (inTag.equals("count"))
		{
			// Chapter and intro counts both go to the book and are also added to the collection's
			// running total. For example, chapters 16 and intro 1 add 17 to the collection. This
			// tag needs an open book and collection. Integer.parseInt throws NumberFormatException
			// on text that is not a number.
			String count = inAtts.getValue("chapters");
			if (count != null)
			{
				int n = Integer.parseInt(count);
				currentBook.setPageCount(n);
				currentCollection.addChapters(n);
			}
			count = inAtts.getValue("intro");
			if (count != null)
			{
				int n = Integer.parseInt(count);
				currentBook.setIntroCount(n);
				currentCollection.addChapters(n);
			}
		} else if (inTag.equals("audio-chapters"))
		{
			String chaps = inAtts.getValue("value");
			if (chaps != null)
			{
				// The spec text is stored as given, and an open book is required.
				currentBook.setPageSpec(chaps);
			}
		} else if (inTag.equals("epub"))
		{
			// cover-filename tags that follow go to the book's epub info if a book is open, else
			// to the collection's. epubInfo is not cleared when the element ends.
			if (currentBook != null)
			{
				epubInfo = currentBook.getEpubInfo();
			} else if (currentCollection != null)
			{
				epubInfo = currentCollection.getEpubInfo();
			}
		} else if (inTag.equals("feature"))
		{
			String sName = inAtts.getValue("name");
			String sValue = inAtts.getValue("value");

			if (sName != null && sValue != null)
			{
				// The area reported by the base class decides where a feature goes. main goes to
				// the root preferences, with input-buttons handled by its own setter. bc goes to
				// the collection's properties, epub to the root epub features, and layout to the
				// open layout's options. Any other area, and bc or layout with nothing open, falls
				// to the current book's features. With no book, the feature is dropped.
				String area = getArea();
				if (area.equals("main"))
				{
					if (sName.equals("input-buttons"))
					{
						project.getRootConfig().setInputButtons(sValue);
					} else
					{
						project.getRootConfig().addPreference(sName, sValue);
					}
				} else if (area.equals("bc") && currentCollection != null)
				{
					currentCollection.getProperties().put(sName, sValue);
				} else if (area.equals("epub"))
				{
					project.getRootConfig().getEpubFeatures().put(sName, sValue);
				} else if (area.equals("layout") && currentLayout != null)
				{
					currentLayout.getOptions().put(sName, sValue);
				} else if (currentBook != null)
				{
					currentBook.getFeatures().put(sName, sValue);
				}
			}
		} else if (inTag.equals("file"))
		{
			String sName = inAtts.getValue("name");

			if (StringUtils.isNotEmpty(sName) && currentBook != null)
			{
				// The optional obf and index attributes become the attachment's label and
				// alternative text. Empty values leave them unset.
				Resource res = currentBook.getAttachments().addResource(sName);
				String obf = inAtts.getValue("obf");
				if (StringUtils.isNotEmpty(obf))
				{
					res.setLabel(obf);
				}
				String index = inAtts.getValue("index");
				if (StringUtils.isNotEmpty(index))
				{
					res.setAltText(index);
				}
			}
		} else if (inTag.equals("filename") || inTag.equals("background-filename"))
		{
			// These are stored in fields because the path arrives only as element text at the end
			// tag. Every filename tag sets length, volume and the obf key again, so no value
			// carries over from an earlier file.
			audioId = inAtts.getValue("id");
			audioSrc = inAtts.getValue("src");
			String sLen = inAtts.getValue("len");
			if (StringUtils.isInteger(sLen))
			{
				length = StringUtils.toInt(sLen);
			} else
			{
				length = 0;
			}
			String sVolume = inAtts.getValue("volume");
			if (StringUtils.isInteger(sVolume))
			{
				volume = StringUtils.toInt(sVolume);
			} else
			{
				volume = 100;
			}
			obfuscationKey = inAtts.getValue("obf");
		} else if (inTag.equals("footer"))
		{
			// A missing lang becomes an empty string, so the footer end tag still stores the
			// footer under an empty code. footerText starts empty for each footer.
			footerLang = inAtts.getValue("lang");
			if (footerLang == null)
				footerLang = "";
			footerText = "";
		} else if (inTag.equals("a"))
		{
			// Each inline tag first appends the text read so far and then the opening HTML tag.
			// The matching end tag appends its text and the closing tag, then resets the character
			// buffer so that text is not appended again. The href value is inserted as given.
			String text = inAtts.getValue("href");
			footerText += getCharacters() + "<a href=\"" + text + "\">";
		} else if (inTag.equals("b"))
		{
			footerText += getCharacters() + "<b>";
		} else if (inTag.equals("i"))
		{
			footerText += getCharacters() + "<i>";
		} else if (inTag.equals("u"))
		{
			footerText += getCharacters() + "<u>";
		} else if (inTag.equals("marker"))
		{
			String mkr = inAtts.getValue("name");
			String styleType = inAtts.getValue("type");

			if (mkr != null && styleType != null)
			{
				// The style kind picks the categories. Character styles get character styling and
				// inline, paragraph styles get paragraph, and other kinds keep whatever
				// addStyleOfType gave them.
				StyleKind style = StyleKind.fromName(styleType);
				MarkerStyle mf = project.getRootConfig().getStyleMap().addStyleOfType(mkr, style);
				switch (style)
				{
					default:
						break;
					case CHARACTER_STYLE:
						mf.setCategories(EnumSet.of(StyleCategory.CHARACTER_STYLING,
								StyleCategory.INLINE));
						break;
					case PARAGRAPH_STYLE:
						mf.setCategories(EnumSet.of(StyleCategory.PARAGRAPH));
						break;
				}
			}
		} else if (inTag.equals("page"))
		{
			String strPg = inAtts.getValue("num");

			// A num that is not an integer leaves pageNumber as it was, which is -1 outside pages.
			if (StringUtils.isInteger(strPg))
			{
				pageNumber = StringUtils.toInt(strPg);
			}
		} else if (inTag.equals("layouts"))
		{
			String strMode = inAtts.getValue("default");

			if (strMode != null)
			{
				project.getRootConfig().getLayouts().setMode(PaneLayout.fromKey(strMode));
			}
		} else if (inTag.equals("layout"))
		{
			String strMode = inAtts.getValue("mode");

			if (strMode != null)
			{
				// Only a layout that already exists for the mode is configured. An unknown mode
				// leaves currentLayout null, so feature tags inside it fall through to the current
				// book.
				currentLayout = project.getRootConfig().getLayouts().findByMode(PaneLayout.fromKey(strMode));
				if (currentLayout != null)
				{
					String strEnabled = inAtts.getValue("enabled");

					if (strEnabled != null)
					{
						// Boolean.parseBoolean gives true only for "true" in any case, so any
						// other value disables the layout.
						currentLayout.setEnabled(Boolean.parseBoolean(strEnabled));
					}
				}
			}
		} else if (inTag.equals("layout-collection"))
		{
			String strId = inAtts.getValue("id");
			String strType = inAtts.getValue("type");

			// An id is stored directly. A name is stored as given and its key is remembered, and
			// endDocument turns it into an id once every collection is known. A missing type means
			// MAIN. A tag with neither id nor name is ignored. This tag needs an open layout.
			if (strId != null)
			{
				LayoutCollectionType type = strType != null ? LayoutCollectionType.fromValue(strType)
						: LayoutCollectionType.MAIN;
				currentLayout.getCollections().add(type, strId);
			} else
			{
				String strName = inAtts.getValue("name");
				if (strName != null)
				{
					LayoutCollectionType type = strType != null ? LayoutCollectionType.fromValue(strType)
							: LayoutCollectionType.MAIN;
					ScreenKey skey = currentLayout.getCollections().add(type, strName);
					layoutCollections.add(skey);
				}
			}
		} else if (inTag.equals("image-motion"))
		{
			String sStart = inAtts.getValue("start");
			String sEnd = inAtts.getValue("end");

			if (sStart != null && sEnd != null)
			{
				// Start and end become the timeline of the current book's page info, which is
				// created on demand for pageNumber. This tag needs an open book.
				Decoration decor = new Decoration(sStart, sEnd);
				currentBook.getOrCreatePageInfo(pageNumber).setTimeline(decor);
			}
		}
	}

	/**
	 * This method sets the project object that this handler is being used for
	 * and passes it on as the app configuration.
	 *
	 * @param inProj A reference to the project object
	 */
	public void setProject(Project inProj)
	{
		// Almost every tag handler reads project, so it must be set before parsing starts.
		project = inProj;
		setAppConfig(project);
	}

	/**
	 * This method returns the replacement list for the given id. For the id
	 * "sync" the project's own list is returned.
	 *
	 * @param inId
	 *            The identifying string to search for
	 * @return The replacement list for the id
	 */
	@Override
	protected RegexReplacementList findChangeList(String inId)
	{
		// The base lookup runs for every id, and its result is replaced only for "sync". Null or
		// empty ids keep the base result.
		RegexReplacementList changeList = super.findChangeList(inId);

		if (StringUtils.isNotEmpty(inId))
		{
			if (inId.equals("sync"))
			{
				changeList = project.getRootConfig().getSyncChanges();
			}
		}
		return changeList;
	}

	/**
	 * This method is called at the conclusion of each element pair. The purpose
	 * of this method is to signal the conclusion of a marked section of XML in
	 * order to process the preceding information. The information processing is
	 * determined by the tag just concluded.
	 *
	 * @param inTag The name of the element just processed
	 * @param inChars The text data encountered during the processing of this
	 *            element
	 */
	@Override
	protected void endElement(String inTag, String inChars)
	{
		super.endElement(inTag, inChars);
		if (inTag.equals("book"))
		{
			if (currentBook != null)
			{
				// Chapter filling is skipped for partial loads.
				if (!project.isPartialLoad())
				{
					fillChapterNumbers();
				}
				// A book with audio, exactly one page and no mode yet gets single-file mode. A
				// mode set earlier by audio-story-book or by phrase files is kept.
				if (!currentBook.getSongs().isEmpty() && currentBook.getPageCount() == 1 &&
					currentBook.getMode() == AudioFileMode.NONE)
				{
					currentBook.setMode(AudioFileMode.SINGLE_FILE);
				}
				// After a book closes, style tags are ignored until a books or styles-info tag
				// sets currentStyles again.
				currentBook = null;
				currentStyles = null;
			}
		} else if (inTag.equals("books"))
		{
			currentCollection = null;
			currentStyles = null;
		} else if (inTag.equals("book-collection-name"))
		{
			if (currentCollection != null)
			{
				String lang = StringUtils.isNotEmpty(footerLang) ? footerLang
						: TextEntries.DEFAULT_KEY;
				currentCollection.getNames().putValue(lang, inChars);
			}
		} else if (inTag.equals("book-collection-abbrev"))
		{
			if (currentCollection != null)
			{
				String lang = StringUtils.isNotEmpty(footerLang) ? footerLang
						: TextEntries.DEFAULT_KEY;
				currentCollection.getAbbreviationList().putValue(lang, inChars);
			}
		} else if (inTag.equals("canon-name"))
		{
			if (currentCollection != null)
			{
				// A new ProjectInfo replaces any earlier one, so only the last canon-name counts.
				ProjectInfo info = new ProjectInfo();
				info.setName(inChars);
				currentCollection.setInfo(info);
			}
		} else if (inTag.equals("audio"))
		{
			currentAudioChapter = null;
		} else if (inTag.equals("audio-image-filename"))
		{
			if (currentBook != null)
			{
				currentBook.setAudioImageFilename(inChars);
			}
		} else if (inTag.equals("name"))
		{
			// name, abbrev, group, sub-group and source are used only when they sit directly under
			// book; the same tag names elsewhere are not used here.
			if (getParentTag().equals("book"))
			{
				if (currentBook != null)
				{
					currentBook.setName(inChars);
				}
			}
		} else if (inTag.equals("abbrev"))
		{
			if (getParentTag().equals("book"))
			{
				if (currentBook != null)
					currentBook.setAbbreviation(inChars);
			}
		} else if (inTag.equals("group"))
		{
			// Element text here overrides a group or subgroup attribute set on the book start tag,
			// because end tags are handled later.
			if (getParentTag().equals("book"))
			{
				if (currentBook != null)
					currentBook.setGroup(inChars);
			}
		} else if (inTag.equals("sub-group"))
		{
			if (getParentTag().equals("book"))
			{
				if (currentBook != null)
					currentBook.setSubGroup(inChars);
			}
		} else if (inTag.equals("source"))
		{
			if (getParentTag().equals("book"))
			{
				if (currentBook != null)
					currentBook.setSource(inChars);
			}
		} else if (inTag.equals("footer"))
		{
			// The footer is stored only inside a collection. The text after the last inline tag is
			// appended before storing.
			if (currentCollection != null && footerLang != null)
			{
				footerText += inChars;
				currentCollection.getFooters().addEntry(footerLang, footerText);
			}
		} else if (inTag.equals("a"))
		{
			footerText += inChars + "</a>";
			resetCharacters();
		} else if (inTag.equals("b"))
		{
			footerText += inChars + "</b>";
			resetCharacters();
		} else if (inTag.equals("i"))
		{
			footerText += inChars + "</i>";
			resetCharacters();
		} else if (inTag.equals("u"))
		{
			footerText += inChars + "</u>";
			resetCharacters();
		} else if (inTag.equals("filename"))
		{
			// Directly under book, filename is the book's file; under audio, it is an audio path.
			// A missing src falls back to the selected audio source id.
			if (getParentTag().equals("book"))
			{
				if (currentBook != null)
				{
					currentBook.setFilename(inChars);
				}
			} else if (getParentTag().equals("audio"))
			{
				ResourceSpec audFile;

				if (StringUtils.isEmpty(audioSrc))
				{
					audioSrc = project.getRootConfig().getAudioSources().getSelectedId();
				}
				if (currentAudioChapter != null)
				{
					// An id marks a phrase file: each one adds a new phrase entry labelled with
					// the id and switches the book to per-phrase mode. Without an id, the
					// chapter's single audio file is filled, so a second such tag overwrites the
					// first.
					if (StringUtils.isNotEmpty(audioId))
					{
						audFile = currentAudioChapter.addPhraseFile();
						audFile.setLabel(audioId);
						if (currentBook != null &&
							currentBook.getMode() != AudioFileMode.FILE_PER_PHRASE)
						{
							currentBook.setMode(AudioFileMode.FILE_PER_PHRASE);
						}
					} else
					{
						audFile = currentAudioChapter.getAudioFile();
					}
					audFile.setDuration(length);
					audFile.setVolume(volume);
					audFile.setTypeCode(audioSrc);
					audFile.setPrimaryPath(inChars);
					// The key from obf is stored as the file's second path only when it is given.
					if (StringUtils.isNotEmpty(obfuscationKey))
					{
						audFile.setPath(obfuscationKey, true);
					}
				} else if (audioFile != null)
				{
					// This fills a project-level audio file opened by an audio tag outside a book.
					// The text becomes the main path and the obf value the second path.
					audioFile.setTypeCode(audioSrc);
					audioFile.setDuration(length);
					audioFile.setPath(inChars, false);
					audioFile.setPath(obfuscationKey, true);
				}
			}
			// Cleared after every filename, wherever it occurs, so one file's src never applies to
			// the next filename.
			audioSrc = null;
		} else if (inTag.equals("background-filename"))
		{
			ResourceSpec sndFile;

			// Background files are kept only inside an audio chapter. They get the same length,
			// volume, obf key and source fallback as chapter files.
			if (currentAudioChapter != null)
			{
				sndFile = currentAudioChapter.getBackgroundFile();
				sndFile.setDuration(length);
				sndFile.setVolume(volume);
				sndFile.setPrimaryPath(inChars);
				if (StringUtils.isNotEmpty(obfuscationKey))
				{
					sndFile.setPath(obfuscationKey, true);
				}
				if (StringUtils.isEmpty(audioSrc))
				{
					audioSrc = project.getRootConfig().getAudioSources().getSelectedId();
				}
				sndFile.setTypeCode(audioSrc);
			}
		} else if (inTag.equals("cover-filename"))
		{
			if (epubInfo != null)
			{
				epubInfo.setText(inChars);
			}
		} else if (inTag.equals("timing-filename"))
		{
			if (currentAudioChapter != null)
			{
				currentAudioChapter.setTimingFilename(inChars);
			}
		} else if (inTag.equals("contents-filename"))
		{
			project.getContents().setName(inChars);
		} else if (inTag.equals("image-filename"))
		{
			// This needs an open book. Page info is created for the current pageNumber, which is
			// -1 outside a page tag.
			currentBook.getOrCreatePageInfo(pageNumber).setImageFilename(inChars);
		} else if (inTag.equals("song-index-filename"))
		{
			if (currentBook != null)
				currentBook.setSongIndexFilename(inChars);
		} else if (inTag.equals("layout"))
		{
			currentLayout = null;
		} else if (inTag.equals("page"))
		{
			// Leaving a page restores -1, so a later audio tag without a chapter attribute opens
			// no chapter.
			pageNumber = -1;
		}

	}

	/**
	 * This method retrieves the style sheet for the given area of the
	 * application.
	 *
	 * @param inArea The area of the application ("main" or "books")
	 * @return The style sheet of the area, or <b>null</b> for any other area
	 */
	@Override
	protected StyleSheet getStyleSheetFor(String inArea)
	{
		StyleSheet style = null;

		if (inArea.equals("main"))
		{
			style = project.getRootConfig().getStylesheet();
		}
		else if (inArea.equals("books"))
		{
			style = project.getRootConfig().getBooksStyleSheet();
		}
		return style;
	}

	/**
	 * This method returns the property list of the current book, or of the
	 * current book collection if there is no current book.
	 *
	 * @return The property list, or <b>null</b> if there is neither
	 */
	@Override
	protected PropertyList currentTarget()
	{
		PropertyList lst = null;

		if (currentBook != null)
		{
			lst = currentBook.getMetadata();
		} else if (currentCollection != null)
		{
			lst = currentCollection.getMetadata();
		}
		return lst;
	}

	/**
	 * This method completes the handling of the XML document.
	 */
	@Override
	public void endDocument()
	{
		super.endDocument();
		// The audio sources are cleared only when no chapter audio was read and the list holds a
		// single entry of kind NONE. Lists with two or more entries are kept.
		if (!hasChapterAudio)
		{
			ContentList content = project.getRootConfig().getAudioSources();

			if (content.size() == 1 && content.get(0).getKind() == ContentKind.NONE)
			{
				content.clear();
			}
		}
		project.finishLoad();

		applyCollectionFonts();

		if (!layoutCollections.isEmpty())
		{
			// Layout collections given by name are changed to the id of
			// the book collection with that name.
			for (ScreenKey skey : layoutCollections)
			{
				String sId = skey.getName();
				// A name with no matching collection is left as the name.
				Project2 proj = project.getBookCollectionByName(sId);

				if (proj != null)
				{
					skey.setName(proj.getId());
				}
			}
		}

		// Formatting runs last, after every tag has been read, because its direction fallback
		// depends on textDirectionSet.
		applyFormatting();
	}
}
