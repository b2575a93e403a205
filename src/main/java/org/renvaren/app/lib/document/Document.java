/*
 * Holds one book's parsed content: title and metadata strings, header and major-title annotation
 * lists, an optional introduction, a list of pages (Verse objects), and the audio entries matched
 * to pages by number. Pages are made by applyEntries (from attachments and page infos, then
 * sorted) or by filterPages (from the page spec), and each new page takes its audio entry and
 * PageInfo data when created. getPage looks pages up through a number cache that is filled lazily
 * and cleared whenever the page list is rebuilt. Audio times in milliseconds are derived from the
 * pages' audio entries plus a one-second gap per page, then cached in the durations map. The
 * visible-page and heading-entry lists are also built lazily, and clearVisiblePages must be called
 * after pages change.
 */
package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.layout.PageInfo;
import org.renvaren.app.lib.layout.ReaderSettings;
import org.renvaren.app.lib.usfm.convert.StyleCategory;
import org.renvaren.app.lib.core.usfm.html.HtmlImporter;
import org.renvaren.app.lib.common.settings.ContentEntry;
import org.renvaren.app.lib.common.settings.ContentKind;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.PropertyList;
import org.renvaren.app.lib.common.settings.Resource;
import org.renvaren.app.lib.common.settings.ResourceList;
import org.renvaren.app.lib.common.settings.TypedStringMap;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.util.TextUtils;

public class Document {
  private String shortTitle = "";
  private String name = "";
  private String copyright;
  private String notes = "";
  private String abbreviation = "";
  private String description = "";
  private String remarks = "";
  private String summary = "";
  private String group = "";
  private String subGroup = "";
  private OutputFormat format = OutputFormat.SFM;
  private boolean htmlProcessed = false;
  private boolean loaded = false;
  
  /**
   * These three stay null until their getters create them, so direct field checks here treat
   * "never created" as empty.
   */
  private AnnotationList bookHeaders = null;
  private AnnotationList majorTitles = null;
  private ClosedRange introduction = null;
  /**
   * Pages in list order; the order follows page numbers only after sortPages has run.
   */
  private List<Verse> pages = null;
  /**
   * Cached filter of pages, rebuilt on the next getVisiblePages call after clearVisiblePages sets
   * it back to null.
   */
  private List<Verse> visiblePages = null;
  /**
   * Audio entries; addSong keeps them in ascending number order.
   */
  private List<AudioChapter> entries = null;
  
  private String bookId;
  private PreferenceMap features = null;
  private ObjectList headers = null;
  private ObjectList index = null;
  private ContentType kind = ContentType.UNDEFINED; 
  private PropertyList metadata = null;
  /**
   * Lookup cache for getPage, filled by createPage and by linear-search hits, and emptied by
   * filterPages and clear.
   */
  private Map<Integer, Verse> pagesByNumber = new HashMap<Integer, Verse>();
  /**
   * Per-page image, reference and timeline data keyed by page number; createPage copies it onto a
   * new page.
   */
  private Map<Integer, PageInfo> pageInfos = new HashMap<Integer, PageInfo>();
  private Label epubInfo = null;
  private ResourceList attachments = null;
  private AudioFileMode mode = AudioFileMode.NONE;
  /**
   * Page list such as "1-3,7", read by parsePageNumbers.
   */
  private String pageSpec;
  private ReaderSettings readerSettings = new ReaderSettings();
  /**
   * Both counts hold -1 until a setter stores a value.
   */
  private int pageCount = -1;
  private int introCount = -1;
  /**
   * Caches computed times under "page-N" and "total-duration"; a stored 0 is treated as not yet
   * computed.
   */
  private TypedStringMap durations = new TypedStringMap();
  private List<Verse> selectedPages = null;
  private EntryList cachedEntries;
  private EntryList extraEntries;
  private String source;
  private String filename;
  private String audioImageFilename;
  private String songIndexFilename;

  public Document() {
      super();
      readerSettings.setEnabled(true);
  }
  
  /**
   * Appends without sorting and registers the page in the number cache; the audio entry with the
   * same number is attached, or null if none exists.
   */
  private Verse createPage(int num, int index) {
    Verse page = new Verse(index, num);
    pages.add(page);
    pagesByNumber.put(num, page);
    page.setAudio(getSongByNumber(num));
    PageInfo pageInfo = getPageInfo(num);
    if (pageInfo != null) {
      page.setImageFilename(pageInfo.getImageFilename());
      page.setReference(pageInfo.getReference());
      page.setTimeline(pageInfo.getTimeline());
    }
    return page;
  }
  
  public static boolean isSongBookDocument(Document doc) {
    return doc != null && doc.isSongBook();
  }

  /**
   * Single-file picture story: the one audio duration plus 1000 ms for every page after the first,
   * e.g. 60000 ms and 3 pages gives 62000. Otherwise each page adds its audio or fallback duration
   * plus 1000 ms, e.g. pages with 4000 ms and no audio give 4000+1000+0+1000 = 6000.
   */
  private int computeTotalDuration() {
    int duration = 0;
    if (isSingleFilePicture()) {
      // In single-file mode getEntryForPage ignores the page and returns the first song, so null
      // is passed.
      AudioChapter audio = getEntryForPage(null);
      if (audio != null) {
        duration += audio.getTiming().getDuration() + ((getPages().size() - 1) * 1000);
      }
    } else {
      for (Verse page : getPages()) {
        AudioChapter audio = page.getAudio();
        if (audio != null) {
          if (audio.hasTimedEntry()){
            duration += audio.getTiming().getDuration();
          } else {
            duration += audio.getFallbackDuration();
          }
        }
        duration += 1000;
      }
    }
    return duration;
  }
  
  /**
   * Each match is a number or a range: "1-3, 7" gives [1, 2, 3, 7]. A reversed range such as "5-3"
   * adds nothing, repeated numbers are kept, and an empty or null spec gives an empty list.
   */
  private List<Integer> parsePageNumbers() {
    List<Integer> pageNumbers = new ArrayList<Integer>();
    if (StringUtils.isNotEmpty(pageSpec)) {
      String pattern = "(\\d+)(?:-(\\d+))?";
      Pattern p = Pattern.compile(pattern);
      Matcher m = p.matcher(pageSpec);
      while (m.find()) {
        String first = m.group(1);
        String last = m.group(2);
        if (StringUtils.isNotEmpty(last)) {
          int firstNum = StringUtils.toInt(first);
          int lastNum = StringUtils.toInt(last);
          for (int i = firstNum; i <= lastNum; i++) {
            pageNumbers.add(i);
          }
        } else {
          pageNumbers.add(StringUtils.toInt(first));
        }
      }
    }
    return pageNumbers;
  }
  
  private boolean hasCachedEntries() {
    return cachedEntries != null && !cachedEntries.isEmpty();
  }

  public static boolean isPictureStoryDocument(Document doc) {
    return doc != null && doc.isPictureStory();
  }

  public static boolean isSingleFileDocument(Document doc) {
    return (doc != null) ? doc.isSingleFilePicture() : false;
  }

  /**
   * Per-page mode walks pages in list order and sums what comes before the target: page 1 a 30000
   * ms song, page 2 a timed non-song entry, target page 3 gives 30000+1000+5000+1000 = 37000. A
   * page number not in the list gives 0.
   */
  private int computeStartTime(int targetPage) {
    int msec = 0;
    if (!isSingleFilePicture()) {
      int sum = 0;
      boolean found = false;
      for (Verse page : getPages()) {
        // The match is checked before the page's time is added, so the target page's own audio is
        // not counted.
        if (!found) {
          found = (page.getVerse() == targetPage);
        }
        if (found) {
          break;
        }
        AudioChapter timing = page.getAudio();
        if (timing != null) {
          if (timing.hasTimedEntry()) {
            // entries that are not songs count a fixed start-up delay of 5 seconds
            if (timing.isSong()) {
              sum += timing.getTiming().getDuration();
            } else {
              sum += 5000;
            }
          } else {
            sum += timing.getFallbackDuration();
          }
        }
        sum += 1000;
      }
      msec = found ? sum : 0;
    } else {
      AudioChapter audio = getEntryForPage(null);
      if (audio != null) {
        Phrase phrase = audio.getPhrases().getPhrase(targetPage);
        msec = (phrase != null) ? phrase.getOffset() : 0;
        msec += (targetPage - 1) * 1000;
      }
      msec = Math.max(0, msec);
    }
    return msec;
  }

  /**
   * Only fills an empty short title: it takes the text before the first space, then strips commas
   * and periods, e.g. "MAT Matthew" gives "MAT". A space at position 0 is not a split point, so
   * the whole text is kept.
   */
  private void parseShortTitle(String longTitle) {
    if (StringUtils.isEmpty(shortTitle)) {
      int firstSpacePos = longTitle.indexOf(" ");
      if (firstSpacePos > 0) {
        shortTitle = longTitle.substring(0, firstSpacePos);
      } else {
        shortTitle = longTitle;
      }
      shortTitle = shortTitle.replace(",", "").replace(".", "");
    }
  }
  
  public Verse getFirstPage() {
    List<Verse> pages = getVisiblePages();
    return pages != null && !pages.isEmpty() ? pages.get(0) : null;
  }
  
  /**
   * Audio-only documents show pages that have audio; all others show pages with content. Returns
   * null if the page list was never created.
   */
  public List<Verse> getVisiblePages() {
    if (visiblePages == null && pages != null) {
      visiblePages = new ArrayList<Verse>();
      for (Verse page : pages) {
        if (!isAudioOnly()) {
          if (page.hasContent()) {
            visiblePages.add(page);
          }
        } else {
          if (page.hasAudio()) {
            visiblePages.add(page);
          }
        }
      }
    }
    return visiblePages;
  }

  public void clearVisiblePages() {
    visiblePages = null;
  }
  
  public int getVisiblePageCount() {
    List<Verse> pages = getVisiblePages();
    return pages != null ? pages.size() : 0;
  }

  /**
   * Needs at least one marker, unlike hasContent, which counts any introduction object.
   */
  public boolean hasIntroduction() {
    return introduction != null && !introduction.getMarkers().isEmpty();
  }

  public boolean isGlossary() {
    return kind == ContentType.GLOSSARY;
  }

  public boolean isSongBook() {
    return kind == ContentType.SONG_BOOK;
  }

  public boolean isPictureStory() {
    return kind == ContentType.PICTURE_STORY;
  }

  /**
   * A picture story whose pages share one audio file.
   */
  public boolean isSingleFilePicture() {
    return isPictureStory() && getMode() == AudioFileMode.SINGLE_FILE;
  }

  public PreferenceMap getFeatures() {
    if (features == null) {
      features = new PreferenceMap();
    }
    return features;
  }
  
  public ReaderSettings getReaderSettings() {
    return readerSettings;
  }
  
  public String getFormattedShortTitle() {
    return BookInfo.getAbbreviation(shortTitle);
  }
  
  public Label getEpubInfo() {
    if (epubInfo == null) {
      epubInfo = new Label();
    }
    return epubInfo;
  }

  public TypedStringMap getDurations() {
    return durations;
  }

  public int getPageCount() {
    return pageCount;
  }

  public int getIntroCount() {
    return introCount;
  }

  /**
   * Removes every page whose number is missing from the page spec, then creates a page for each
   * listed number that does not exist yet. An empty spec therefore removes all pages. Pages
   * created here are appended and not re-sorted.
   */
  public void filterPages() {
    List<Integer> pageNumbers = parsePageNumbers();
    if (pages != null) {
      // Removals are collected first because removing from pages while iterating it would throw
      // ConcurrentModificationException.
      List<Verse> victims = new ArrayList<Verse>();
      for (Verse page : pages) {
        if (pageNumbers.indexOf(page.getVerse()) < 0) {
          victims.add(page);
        }
      }
      for (Verse page : victims) {
        pages.remove(page);
      }
    }
    clearVisiblePages();
    // The number cache is emptied so removed pages cannot be found; getOrCreatePage refills it,
    // and a repeated number finds the existing page instead of making a second one.
    pagesByNumber.clear();
    for (int pageNum : pageNumbers) {
      getOrCreatePage(pageNum);
    }
  }
  
  public String getBookId() {
    return bookId;
  }

  public boolean hasBookId() {
    return StringUtils.isNotEmpty(bookId);
  }

  public boolean hasVerses() {
    for (Verse page : getPages()) {
      if (page.hasFirstVerseText()) {
        return true;
      }
    }
    return false;
  }

  public OutputFormat getFormat() {
    return format;
  }

  public boolean hasAttachments() {
    return (attachments != null) && !attachments.isEmpty();
  }

  public ResourceList getAttachments() {
    if (attachments == null) {
      attachments = new ResourceList();
    }
    return attachments;
  }

  /**
   * Passes a null entry through to applyEntries and the HTML importer.
   */
  public void applyDefaultEntries() {
    applyEntries(null);
  }

  public AudioFileMode getMode() {
    return mode;
  }

  public List<Verse> getSelectedPages() {
    return selectedPages;
  }

  /**
   * Makes one Tally per "s" or "zs" marker with text, holding the page number and heading text.
   * When liveOnly is false, only the first such marker on each page is looked at, even if its text
   * is empty.
   */
  public EntryList collectEntries(boolean liveOnly) {
    EntryList entries = new EntryList();
    if (pages != null) {
      for (Verse page : pages) {
        for (Annotation anno : page.getMarkers()) {
          if (anno.getKey().equals("s") || anno.getKey().equals("zs")) {
            String text = anno.getText();
            if (StringUtils.isNotEmpty(text)) {
              Tally tally = new Tally();
              tally.setCount(page.getVerse());
              tally.setLabel(text);
              entries.add(tally);
            }
            if (!liveOnly) {
              break;
            }
          }
        }
      }
    }
    return entries;
  }

  /**
   * Inserts before the first entry with a larger number, so the list stays ascending: adding 4 to
   * [1, 3, 5] puts it at index 2. Equal numbers go after the existing ones. The new entry is also
   * attached to an existing page with the same number.
   */
  public AudioChapter addSong(int number, String title) {
    boolean skip = false;
    AudioChapter song = new AudioChapter();
    song.setNumber(number);
    song.getTiming().setText(title);
    List<AudioChapter> songs = getSongs();
    int index = 0;
    for (AudioChapter chapter : getSongs()) {
      if (chapter.getNumber() > number) {
        songs.add(index, song);
        skip = true;
        // Breaking right after the insert stops the loop from continuing over the list it just
        // changed.
        break;
      }
      index++;
    }
    if (!skip) {
      songs.add(song);
    }
    Verse page = getPage(number);
    if (page != null) {
      page.setAudio(song);
    }
    return song;
  }

  public Verse getOrCreatePage(int pageNum) {
    Verse page = getPage(pageNum);
    if (page == null) {
      page = createPage(pageNum, getPages().size());
    }
    return page;
  }

  /**
   * Text that is not a number, or is "0", maps to page 1: "abc" gives page 1 and "12" gives page
   * 12.
   */
  public Verse getOrCreatePageByText(String text) {
    int num = 0;
    try {
      num = Integer.parseInt(text);
    } catch (NumberFormatException e) {
      // do nothing
    }
    if (num == 0) {
      num = 1;
    }
    return getOrCreatePage(num);
  }

  public Verse getNextPage(Verse currentPage) {
    Verse next = null;
    if (currentPage != null) {
      int index = pages.indexOf(currentPage);
      if (index < pages.size() - 1) {
        next = pages.get(index + 1);
      }
    }
    return next;
  }

  /**
   * Returns null only when style and text are both empty. For "id", comments and styles in no
   * listed category the annotation is returned but not stored. Categories are read for every style
   * except "id".
   */
  public Annotation addEntry(String style, EnumSet<StyleCategory> categories, String text, Verse page) {
    Annotation entry = null;
    if (!style.equals("") || !text.equals("")) {
      entry = new Annotation(style, "", text);
      if (style.equals("id")) {
        // The "id" text sets the short title if none is set yet.
        parseShortTitle(text);
      } else if (categories.contains(StyleCategory.COMMENT)) {
        // ignore comments
      } else if (categories.contains(StyleCategory.INTRODUCTION)) {
        if (page != null) {
          page.getMarkers().add(entry);
        } else {
          getIntroduction().getMarkers().add(entry);
        }
      } else if (categories.contains(StyleCategory.BOOK_HEADER)) {
        getBookHeaders().add(entry);
      } else if (categories.contains(StyleCategory.MAJOR_TITLE)) {
        // A major title goes to the current page, then to an introduction that already has
        // markers, and only then to the book-level list.
        if (page != null) {
          page.getMarkers().add(entry);
        } else if (hasIntroduction()) {
          getIntroduction().getMarkers().add(entry);
        } else {
          getMajorTitles().add(entry);
        }
      }
    }
    return entry;
  }

  /**
   * Empties content but keeps metadata, songs, page infos and the attachment list (only its paths
   * are cleared).
   */
  public void clear() {
    if (bookHeaders != null) {
      bookHeaders.clear();
    }
    if (majorTitles != null) {
      majorTitles.clear();
    }
    if (introduction != null) {
      introduction.clearMarkers();
      // Dropping the introduction makes the next getIntroduction build a new one and attach song 0
      // again.
      introduction = null;
    }
    if (pages != null) {
      pages.clear();
    }
    if (headers != null) {
      headers.clear();
    }
    if (index != null) {
      index.clear();
    }
    if (attachments != null) {
      attachments.clearPaths();
    }
    pagesByNumber.clear();
    durations.clear();
    clearVisiblePages();
  }

  public void setSelectedPages(List<Verse> pages) {
    selectedPages = pages;
  }

  public void setExtraEntries(EntryList entries) {
    extraEntries = entries;
  }

  public void setMode(AudioFileMode mode) {
    this.mode = mode;
  }

  public void setFormat(OutputFormat format) {
    this.format = format;
  }

  public void setKind(ContentType kind) {
    this.kind = kind;
  }

  /**
   * Each attachment with alt text is handled in one of two ways: in HTML format an HTML file is
   * passed to the importer, and otherwise the alt text names the page number that receives the
   * file path. Each page info then makes sure its page exists, and the list is sorted so pages end
   * up in number order.
   */
  public void applyEntries(ContentEntry entry) {
    for (Resource res : getAttachments()) {
      if (res.hasAltText()) {
        String path = res.getPath();
        if (path != null) {
          if (format == OutputFormat.HTML && HtmlImporter.isHtmlFile(path)) {
            new HtmlImporter(this).importFile(path, entry);
            htmlProcessed = true;
          } else {
            Verse page = getOrCreatePageByText(res.getAltText());
            page.setFilePath(path);
          }
        }
      }
    }
    for (PageInfo pageInfo : pageInfos.values()) {
      getOrCreatePageByText(pageInfo.getText());
    }
    sortPages();    
  }

  public boolean hasSongOfKind(ContentKind kind) {
    if (entries != null) {
      for (AudioChapter audio : entries) {
        if (audio.matchesKind(kind)) {
          return true;
        }
      }
    }
    return false;
  }
  
  public void resetState() {
    if (pages != null) {
      for (Verse page : pages) {
        page.clearPendingText();
      }
    }
    if (introduction != null) {
      introduction.clearPendingText();
    }
  }

  public PropertyList getMetadata() {
    if (metadata == null) {
      metadata = new PropertyList();
    }
    return metadata;
  }

  public String getCopyright() {
    return copyright;
  }

  /**
   * Rebuilt whenever empty, so a document with no headings rebuilds on every call.
   */
  public EntryList getCachedEntries() {
    if (!hasCachedEntries()) {
      cachedEntries = collectEntries(false);
    }
    return cachedEntries;
  }

  public EntryList getExtraEntries() {
    return extraEntries;
  }

  // The book's text was read (its pages can exist before, made from the app definition)
  public boolean isLoaded() {
    return loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public boolean hasContent() {
    boolean hasPages = pages != null && !pages.isEmpty();
    boolean hasIntro = introduction != null;
    return (hasPages || hasIntro);
  }

  /**
   * Only integer text is looked up; other text gives null without creating a page.
   */
  public Verse getPageByText(String text) {
    Verse page = null;
    if (StringUtils.isInteger(text)) {
      page = getPage(Integer.parseInt(text));
    }
    return page;
  }

  /**
   * Numbers of 0 or less return the introduction without creating it. A cache miss falls back to a
   * linear search, and a hit is stored for the next call.
   */
  public Verse getPage(int num) {
    Verse page = (num > 0) ? pagesByNumber.get(num) : introduction;
    if (page == null && pages != null) {
      for (Verse thisPage : pages) {
        if (thisPage.getVerse() == num) {
          pagesByNumber.put(num, thisPage);
          page = thisPage;
          break;
        }
      }
    }
    return page;
  }

  public Verse getPreviousPage(Verse currentPage) {
    return (pages.indexOf(currentPage) > 0) ? pages.get(pages.indexOf(currentPage) - 1) : null;
  }

  /**
   * In single-file mode a page with no audio falls back to the first song.
   */
  public AudioChapter getSongForPage(Verse page) {
    AudioChapter song = (page != null && page.hasAudio()) ? page.getAudio() : null;
    if (song == null && isSingleFilePicture()) {
      song = getFirstSong();
    }
    return song;
  }

  public Verse getLastPageEntry() {
    return hasPages() ? pages.get(pages.size() - 1) : null;
  }

  public void setShortTitle(String shortTitle) {
    this.shortTitle = shortTitle;
  }

  public AudioChapter addSongEntry(int songNumber) {
    return addSong(songNumber, "");
  }

  public AudioChapter getSongByNumber(int number) {
    if (entries != null) {
      for (AudioChapter audio : entries) {
        if (audio.getNumber() == number) {
          return audio;
        }
      }
    }
    return null;
  }

  public AudioChapter getEntryForPage(Verse page) {
    return isSingleFilePicture() ? getFirstSong() : getSongForPage(page);
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean hasPages() {
    return pages != null && !pages.isEmpty();
  }

  /**
   * Results are cached per page number; a start time of 0, as for the first page, counts as
   * uncached and is recomputed on every call.
   */
  public int getPageStartTime(int targetPage) {
    String durationKey = "page-" + Integer.toString(targetPage);
    int msec = getDurations().getInt(durationKey, 0);
    if (msec == 0) {
      msec = computeStartTime(targetPage);
      getDurations().setInt(durationKey, msec);
    }
    return msec;
  }

  public void sortPages() {
    if (pages != null) {
      Collections.sort(pages, new PageComparator());
    }
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  /**
   * Tests page numbers 1 up to the page count and keeps the last one whose start is at or before
   * the time. With page 1 at 0 and page 2 at 31000 ms, 20000 gives 1 and 40000 gives 2. Returns 0
   * when no start matches.
   */
  public int getPageForTime(int time) {
    int pageNum = 0;
    int lastPageNum = getPages().size();
    for (int i = 1; i <= lastPageNum; i++) {
      int start = getPageStartTime(i);
      if (time >= start) {
        pageNum = i;
      }
    }
    return pageNum;
  }

  public boolean isAudioOnly() {
    return kind == ContentType.AUDIO_ONLY;
  }

  public void setAbbreviation(String abbreviation) {
    this.abbreviation = abbreviation;
  }

  /**
   * Checks the pages first and the introduction only if none has audio; the introduction is
   * checked only when it has markers.
   */
  public boolean hasAudio() {
    boolean hasParser = false;
    for (Verse verse : getPages()) {
      if (verse.hasAudio()) {
        hasParser = true;
        break;
      }
    }
    if (!hasParser && hasIntroduction()) {
      hasParser = getIntroduction().hasAudio();
    }
    return hasParser;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * Only visible pages count, so a page that is filtered out is reported as absent.
   */
  public boolean containsPage(int num) {
    List<Verse> pages = getVisiblePages();
    if (pages != null) {
      for (Verse page: pages) {
        if (page.getVerse() == num) {
          return true;
        }
      }
    }
    return false;
  }

  public int countSongs() {
    int count = 0;
    if (entries != null) {
      for (AudioChapter chapter : entries) {
        if (chapter.isSong()) {
          count++;
        }
      }
    }
    return count;
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }

  public void setSubGroup(String subGroup) {
    this.subGroup = subGroup;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setIntroCount(int introCount) {
    this.introCount = introCount;
  }

  public boolean hasPendingSongs() {
    if (entries != null) {
      for (AudioChapter song : entries) {
        if (song.isPending()) {
          return true;
        }
      }
    }
    return false;
  }

  public List<AudioChapter> getSongs() {
    if (entries == null) {
      entries = new ArrayList<AudioChapter>();
    }
    return entries;
  }

  public PageInfo getPageInfo(int num) {
    return pageInfos.get(num);
  }

  /**
   * The page count is the size of the parsed list, repeats included: "1-3,5" gives 4.
   */
  public void setPageSpec(String pageSpec) {
    this.pageSpec = pageSpec;
    setPageCount(parsePageNumbers().size());
  }

  public PageInfo getOrCreatePageInfo(int num) {
    PageInfo info = getPageInfo(num);
    if (info == null) {
      info = new PageInfo(num);
      pageInfos.put(num, info);
    }
    return info;
  }

  public AudioChapter getFirstSong() {
    List<AudioChapter> songs = getSongs();
    return !songs.isEmpty() ? songs.get(0) : null;
  }

  public void setBookId(String bookId) {
    this.bookId = bookId;
  }

  /**
   * Same caching rule as getPageStartTime: a total of 0 is recomputed on each call.
   */
  public int getTotalDuration() {
    int duration = getDurations().getInt("total-duration", 0);
    if (duration == 0) {
      duration = computeTotalDuration();
      getDurations().setInt("total-duration", duration);
    }
    return duration;
  }

  public void setCopyright(String copyright) {
    this.copyright = TextUtils.replaceSymbolicEntity(copyright);
  }

  public String getShortTitle() {
    return shortTitle;
  }

  public ContentType getKind() {
    return kind;
  }

  public String getDescription() {
    return description;
  }

  public String getAbbreviation() {
    return abbreviation;
  }

  public boolean hasAbbreviation() {
    return StringUtils.isNotEmpty(abbreviation);
  }

  public String getGroup() {
    return group;
  }

  public String getSubGroup() {
    return subGroup;
  }

  public String getName() {
    return name;
  }

  public AnnotationList getBookHeaders() {
    if (bookHeaders == null) {
      bookHeaders = new AnnotationList();
    }
    return bookHeaders;
  }

  public AnnotationList getMajorTitles() {
    if (majorTitles == null) {
      majorTitles = new AnnotationList();
    }
    return majorTitles;
  }

  /**
   * A new introduction gets the audio entry numbered 0.
   */
  public ClosedRange getIntroduction() {
    if (introduction == null) {
      introduction = new ClosedRange();
      introduction.setAudio(getSongByNumber(0));
    }
    return introduction;
  }
  
  public List<Verse> getPages() {
    if (pages == null) {
      pages = new ArrayList<Verse>();
    }
    return pages;
  }
  
  /**
   * The first page in list order, whether visible or not, unlike getFirstPage.
   */
  public Verse getFirstUnfiltered() {
    return (pages != null && !pages.isEmpty()) ? pages.get(0) : null;
  }
  
  /**
   * Gives 0 when there are no pages.
   */
  public int getFirstPageNumber() {
    Verse first = getFirstUnfiltered();
    return first != null ? first.getVerse() : 0;
  }
  
  public void setSource(String source) {
    this.source = source;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getFilename() {
    return filename;
  }

  public void setAudioImageFilename(String audioImageFilename) {
    this.audioImageFilename = audioImageFilename;
  }

  public void setSongIndexFilename(String songIndexFilename) {
    this.songIndexFilename = songIndexFilename;
  }

  /**
   * A raw Comparator that casts both arguments, so it is only usable on lists of Verse. It orders
   * pages by ascending number; Collections.sort is stable, so pages with equal numbers keep their
   * current order.
   */
  public class PageComparator implements Comparator {
    public int compareByNumber(Verse chapter1, Verse chapter2) {
      if (chapter1.getVerse() > chapter2.getVerse()) {
    	  return 1;
      } else if (chapter1.getVerse() < chapter2.getVerse()) {
    	  return -1;
      }
      return 0;      
    }

    @Override
    public int compare(Object arg0, Object arg1) {
      Verse first = (Verse) arg0;
      Verse second = (Verse) arg1;
      return compareByNumber(first, second);
    }

  }
  
  
}
