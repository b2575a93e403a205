/*
 * Turns the markers of a chapter or an introduction into an HTML page, and turns selected verses
 * into a reference line followed by their plain text. buildPage resets the per-page fields, then
 * writeMarkers walks the markers while keeping a paragraph div open and, nested in it, a verse
 * div. A paragraph break closes both and reopens the verse as a numbered part. Running text goes
 * through formatText: notes and references become links whose indexes come from the page's notes
 * store, and character markers become spans. Each buildPage call overwrites the fields, so one
 * builder serves one page at a time.
 */
package org.renvaren.app.lib.scripture.html;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.annotation.AnnotationList;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.styles.LineMode;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.core.usfm.html.HtmlImporter;
import org.renvaren.app.lib.core.words.TermList;
import org.renvaren.app.lib.document.Annotation;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.html.TextMarkupStripper;
import org.renvaren.app.lib.layout.ProjectContext;
import org.renvaren.app.lib.layout.ReaderSettings;
import org.renvaren.app.lib.usfm.convert.StyleCategory;
import org.renvaren.app.lib.usfm.convert.StyleMap;

/**
 * The HTML page of a chapter or of a book's introduction, as the chapter view shows it, and the
 * plain text of selected verses for copying and sharing. A page's footnotes (F-n) and cross
 * references (X-n) are collected into the page's Document2, its bookmarks (B-n) and notes (N-n)
 * into that Document2's cache.
 */
public class ShareTextBuilder extends TextMarkupStripper {
    // a character style: "\nd " opens, "\nd*" closes ("\+nd" when nested)
    private static final Pattern CHARACTER_MARKER = Pattern.compile("\\\\\\+?([a-z0-9]+)(\\*|[ \\xA0]?)");
    /**
     * Written into the page for bookmarks that exist at build time and also into the addBookmark
     * script, so bookmarks added later look the same.
     */
    private static final String BOOKMARK_IMAGE = "<img class=\"annotation-bookmark\" src=\"ic_bookmark_24_red.png\" />";

    private Project project;
    private Project2 collection;
    private StyleMap styleMap;
    private ReaderSettings settings;
    private Verse page;
    private String verseId;         // the verse being written: "v3"
    private int verseParts;         // its divs so far: "v3", then "v3+1", "v3+2"... after paragraph breaks
    /**
     * A verse div only ever opens inside an open paragraph div: openVerse opens the paragraph
     * first, and closeParagraph closes the verse first.
     */
    private boolean verseOpen;
    private boolean paragraphOpen;
    private int headingCount;       // section headings are "s1", "s2"...

    public ShareTextBuilder(Project project) {
        this.project = project;
    }

    /** The introduction page of the book */
    public String build(Document book) {
        // The book's major titles go at the head of its introduction page.
        return buildPage(project.getCollection(book), book, book.getIntroduction(), book.getMajorTitles());
    }

    /** The page of a chapter; the first chapter of a book without an introduction has the titles */
    public String build(Project2 collection, Document book, Verse chapter) {
        // Titles go on the first chapter only when no introduction page carries them. The chapter
        // is compared by identity with getFirstUnfiltered.
        boolean withTitles = !book.hasIntroduction() && chapter == book.getFirstUnfiltered();
        return buildPage(collection, book, chapter, withTitles ? book.getMajorTitles() : null);
    }

    /** The share text: the reference of the selected verses, then their text with their numbers */
    public String build(Project2 collection, Document book, Verse chapter, TermList selection) {
        StyleMap styles = project.getRootConfig().getStyleMap();
        StringBuilder sb = new StringBuilder();
        String id = null;
        // Markers are read in order. id keeps the latest verse, so the text of a paragraph marker
        // that follows a verse counts toward that verse.
        for (Annotation marker : chapter.getMarkers()) {
            EnumSet<StyleCategory> categories = styles.categoriesFor(marker.getKey());
            boolean isVerse = marker.getKey().equals("v");
            if (isVerse)
                id = "v" + marker.getValue();
            // Text before the first verse (id still null) is left out, and so are headings and
            // titles, even inside a selected verse.
            if (id != null && selection.containsTerm(id) && !categories.contains(StyleCategory.SECTION_HEADING)
                    && !categories.contains(StyleCategory.MAJOR_TITLE)) {
                // A verse marker's number comes before its text, for example value 3 with text
                // "Then he said" gives "3 Then he said". Null text counts as empty.
                String text = ((isVerse ? marker.getValue() + " " : "") + stripAll(StringUtils.nullToEmpty(marker.getText()))).trim();
                // Empty pieces are skipped, and the rest are joined with single spaces.
                if (!text.isEmpty())
                    sb.append(sb.length() > 0 ? " " : "").append(text);
            }
        }
        // the selection is in verse order: verses next to each other are a range, those apart a list ("1-2,4")
        PreferenceMap separators = project.getReferenceSettings();
        String verses = "";
        // Worked example with the default separators: numbers 1, 2, 4 give first=1 and last=2 on
        // the first pass, which writes "1-2". The next pass writes ",4", so the result is "1-2,4".
        // An out-of-order number starts a new list item.
        for (int i = 0; i < selection.size(); i++) {
            int first = StringUtils.parseNumber(selection.get(i).getWord());
            int last = first;
            // The inner loop moves i over the whole run, so the for loop's i++ then steps past
            // that run.
            while (i + 1 < selection.size() && StringUtils.parseNumber(selection.get(i + 1).getWord()) == last + 1)
                last = StringUtils.parseNumber(selection.get(++i).getWord());
            verses += (verses.isEmpty() ? "" : separators.get("ref-verse-list-separator")) + first
                    + (last > first ? separators.get("ref-verse-range-separator") + last : "");
        }
        // The verse part is left empty. The list of verses is appended after whatever
        // formatReference returns, for example ":1-2,4", followed by a newline and the joined
        // text.
        VerseRef ref = new VerseRef(book.getShortTitle(), chapter.getVerse(), "");
        return project.formatReference(collection, ref)
                + (verses.isEmpty() ? "" : separators.get("ref-chapter-verse-separator") + verses) + "\n" + sb.toString();
    }

    /**
     * Every per-page field is reset here, so nothing from the previous page carries into this one.
     */
    private String buildPage(Project2 collection, Document book, Verse chapter, List<Annotation> titles) {
        styleMap = project.getRootConfig().getStyleMap();
        this.collection = collection;
        // a book's own style settings apply when it doesn't inherit those of its collection
        settings = (book.getReaderSettings().isEnabled() && collection != null) ? collection.getReaderSettings() : book.getReaderSettings();
        page = chapter;
        // The indexes handed out while building become the n in the F-n, X-n, R-n, B-n and N-n
        // links. Clearing the store first keeps those numbers in step with this page's HTML.
        page.getNotes().clearAll();
        verseId = null;
        verseParts = 0;
        verseOpen = false;
        paragraphOpen = false;
        headingCount = 0;

        reset();
        // The head rule reads settings for direction and font, so settings must be assigned above
        // before this call.
        writeHead();
        openBody(Document.isPictureStoryDocument(book) ? "story" : "single");
        // Titles are written before the chapter's own markers.
        if (titles != null)
            writeMarkers(titles);
        writeMarkers(chapter.getMarkers());
        // a page of an HTML book is its own file
        if (chapter.getMarkers().isEmpty() && chapter.hasFilePath() && HtmlImporter.isHtmlFile(chapter.getFilePath()))
            addLine("<iframe src=\"" + chapter.getFilePath() + "\" style=\"border:none; width:100%; height:100vh;\"></iframe>");
        // The script goes at the end of the body, after all content and after writeMarkers has
        // closed the last paragraph.
        addLine("<script>");
        writeScript();
        addLine("</script>");
        closeBody();
        closeHtml();
        return getBody();
    }

    private void writeHead() {
        ProjectContext context = project.getRootConfig();
        openHead();
        addLine("<meta charset=\"utf-8\" />");
        addLine("<style type=\"text/css\">");
        appendFontFaces(context.getFonts(), getFontFolder(), context.isLoaded(), body);
        for (Marker style : context.getMarkers()) {
            // Hidden or blank marker styles get no CSS rule.
            if (!style.isHidden() && !style.isBlank())
                addLine(style.toCss(context.getStylesheet(), context.getTheme(), LineMode.SINGLE_LINE, resetScratch()));
        }
        // Example: zoom 20, right-to-left, font family X gives "body { font-size: 20px; direction:
        // rtl; font-family: X; }". The direction and font parts are omitted when they are not set.
        addLine("body { font-size: " + context.getZoomLevel() + "px;"
                + (settings.isRightToLeft() ? " direction: rtl;" : "")
                + (StringUtils.isNotEmpty(settings.getFontFamily()) ? " font-family: " + settings.getFontFamily() + ";" : "") + " }");
        // Verse divs are inline, so several verses flow within one paragraph div.
        addLine("div.verse { display: inline; }");
        addLine("</style>");
        closeHead();
    }

    private void writeMarkers(List<Annotation> markers) {
        for (Annotation marker : markers) {
            String key = marker.getKey();
            EnumSet<StyleCategory> categories = styleMap.categoriesFor(key);
            if (key.equals("v")) {
                // A new verse closes only the previous verse div, not the paragraph, so
                // consecutive verses share the paragraph that is already open.
                closeVerse();
                verseId = "v" + marker.getValue();
                // The part count restarts, so the first div of this verse gets the plain id, such
                // as "v3".
                verseParts = 0;
                openVerse();
                StringBuilder links = new StringBuilder();
                // Bookmark and note icons go before the verse number, inside the verse div that
                // openVerse just opened.
                appendLinks(links, page.getAnnotations().getBookmarks(verseId), "B-", BOOKMARK_IMAGE);
                appendLinks(links, page.getAnnotations().getNotes(verseId), "N-", "<img class=\"annotation-note\" src=\""
                        + (project.getRootConfig().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png") + "\" />");
                body.append(links).append(spanHtml("v", settings.formatText(marker.getValue())));
                body.append(spanHtml("vsp", spaceEntity));
                writeText(marker.getText());
            } else if (key.equals("c")) {
                closeParagraph();
                verseId = null;
                // The chapter label uses the page's display reference rather than the marker
                // value. verseId is cleared so that any text after it opens a plain paragraph
                // instead of a verse part.
                body.append(createDiv("c", null, settings.formatText(page.getDisplayReference())));
            } else if (categories.contains(StyleCategory.SECTION_HEADING) || categories.contains(StyleCategory.MAJOR_TITLE)) {
                closeParagraph();
                // Only section headings get ids, numbered s1, s2 and so on across the titles and
                // the chapter. Major titles get none.
                String id = (categories.contains(StyleCategory.SECTION_HEADING) ? "s" + (++headingCount) : null);
                // A heading with no text still writes its div, with empty content.
                body.append(createDiv(styleClass(key), id, formatText(StringUtils.nullToEmpty(marker.getText()))));
            } else {
                // paragraphs, poetry, lists, blank lines...
                closeParagraph();
                // A paragraph marker closes the open verse. If the verse continues, writeText
                // reopens it as a new part such as "v3+1" inside this paragraph.
                body.append(lineSeparator).append(openDivNoId(styleClass(key)));
                paragraphOpen = true;
                writeText(marker.getText());
            }
        }
        closeParagraph();
    }

    // the CSS class of a marker: "s1" is styled as "s", "q1" as "q"...
    private static String styleClass(String key) {
        // Examples: "q1" becomes "q" and "s1" becomes "s". "q2" is kept, and "1" is kept because
        // it is a single character.
        return (key.length() > 1 && key.endsWith("1")) ? key.substring(0, key.length() - 1) : key;
    }

    private void writeText(String text) {
        // Null or empty text writes nothing, so a marker without text opens no verse part.
        if (StringUtils.isNotEmpty(text)) {
            // A verse that is current but closed after a paragraph break is reopened here. Without
            // a current verse, the code only makes sure a paragraph is open.
            if (verseId != null && !verseOpen)
                openVerse();
            else if (!paragraphOpen) {
                body.append(lineSeparator).append(openDivNoId("p"));
                paragraphOpen = true;
            }
            body.append(formatText(text));
        }
    }

    private void openVerse() {
        if (!paragraphOpen) {
            body.append(lineSeparator).append(openDivNoId("p"));
            paragraphOpen = true;
        }
        // The highlight is looked up for every part, so each part of a highlighted verse carries
        // its hlp class.
        org.renvaren.app.lib.annotation.Annotation highlight = page.getAnnotations().findHighlight(verseId);
        String cssClass = "verse" + (highlight != null ? " hlp" + highlight.getColorNumber() : "");
        // Part 0 gets "v3", then "v3+1", "v3+2" and so on, with no gaps. forEachPart in the page
        // script relies on this, because it stops at the first missing id.
        body.append(openDiv(cssClass, verseParts == 0 ? verseId : verseId + "+" + verseParts));
        verseParts++;
        verseOpen = true;
    }

    private void closeVerse() {
        if (verseOpen)
            body.append(closeDivTag());
        verseOpen = false;
    }

    private void closeParagraph() {
        // The verse closes first so the divs stay properly nested.
        closeVerse();
        if (paragraphOpen)
            body.append(closeDivTag());
        paragraphOpen = false;
    }

    // the verse's bookmarks or notes as icons linking to their place in the page's annotation cache
    private void appendLinks(StringBuilder sb, AnnotationList annotations, String prefix, String image) {
        if (annotations != null) {
            for (org.renvaren.app.lib.annotation.Annotation annotation : annotations) {
                // The cache index is the n of B-n or N-n. Using it for both href and id lets
                // removeBookmark find the link.
                int index = page.getNotes().addCacheItem(annotation);
                sb.append("<a href=\"").append(prefix).append(index).append("\" id=\"").append(prefix).append(index)
                        .append("\">").append(image).append("</a>");
            }
        }
    }

    private String formatText(String text) {
        // Escaping runs before the links and spans are added, so their tags stay unescaped.
        String html = escapeHtml(replaceWordMarkers(stripFigures(text)));
        // linkNotes turns each note body into spans itself and replaces the whole note with its
        // link. The final toSpans therefore sees only the markers of the running text.
        html = linkNotes(html, getFootnotePattern(), true);
        html = linkNotes(html, getCrossRefPattern(), false);
        return toSpans(html);
    }

    // a footnote (\f ... \f*) or cross reference (\x ... \x*) becomes a link to its text in the page's Document2
    private String linkNotes(String text, Pattern pattern, boolean isFootnote) {
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String caller = m.group(3).trim();
            String noteHtml = linkReferences(toSpans(m.group(4)));
            // Footnotes and cross references are kept in separate lists with separate indexes,
            // used as the n in F-n and X-n.
            int index = isFootnote ? page.getNotes().addEntry(caller, noteHtml, null)
                    : page.getNotes().addAltEntry(caller, noteHtml, null);
            // Callers "+" and "-" are shown as "*". Any other caller is shown as written.
            String mark = (caller.equals("+") || caller.equals("-")) ? "*" : caller;
            // quoteReplacement keeps "$" or "\" in the link text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + (isFootnote ? "F-" : "X-") + index
                    + "\"><span class=\"footnote\">" + mark + "</span></a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // a reference in a note, "Ruth 2:1" (a book name of the collection), becomes a link to the verse: R-n, the n-th
    // passage of the page's Document2
    private String linkReferences(String html) {
        // The separator is quoted so that characters such as "." match literally. With ":", "1
        // Kings 3:4-6" captures "1 Kings", "3" and "4-6".
        String separator = Pattern.quote(project.getReferenceSettings().get("ref-chapter-verse-separator"));
        Matcher m = Pattern.compile("((?:\\d )?[^\\W\\d][\\w.]*) (\\d+)" + separator + "(\\d+(?:-\\d+)?)",
                Pattern.UNICODE_CHARACTER_CLASS).matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // With no collection, or a name the collection doesn't know, the match is skipped. It
            // then reaches the output unchanged through the next appendReplacement or through
            // appendTail.
            String bookId = (collection != null ? collection.getBookIdByName(m.group(1)) : null);
            if (bookId != null) {
                int index = page.getNotes().getPassages().addVerseRef(
                        new VerseRef(bookId, Integer.parseInt(m.group(2)), m.group(3)));
                m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"R-" + index + "\">" + m.group() + "</a>"));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // character styles become spans; the parts of a note (\fr, \ft, \xo, \xt...) run until the next part
    private String toSpans(String text) {
        // open is a stack of the styles whose spans are still open, with the innermost on top.
        Deque<String> open = new ArrayDeque<>();
        // The space or no-break space after an opening marker is consumed. For example, "the \nd
        // Lord\nd*" becomes "the <span class="nd">Lord</span>".
        Matcher m = CHARACTER_MARKER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            StringBuilder tags = new StringBuilder();
            // A closing marker pops spans up to and including its own key, which closes any spans
            // nested inside it. A closing marker for a style that isn't open writes nothing but is
            // still removed from the text.
            if (m.group(2).equals("*")) {
                if (open.contains(key)) {
                    String closed;
                    do {
                        closed = open.pop();
                        tags.append("</span>");
                    } while (!closed.equals(key));
                }
            } else {
                // A note part opening while another note part is innermost closes that part first.
                // So "\fr 1:2 \ft text" gives two sibling spans instead of nested ones.
                if (!open.isEmpty() && isNotePart(key) && isNotePart(open.peek())) {
                    open.pop();
                    tags.append("</span>");
                }
                open.push(key);
                tags.append("<span class=\"").append(key).append("\">");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(tags.toString()));
        }
        m.appendTail(sb);
        // Any spans still open at the end of the text are closed here.
        for (int i = 0; i < open.size(); i++)
            sb.append("</span>");
        return sb.toString();
    }

    private boolean isNotePart(String key) {
        EnumSet<StyleCategory> categories = styleMap.categoriesFor(key);
        // A marker counts as a note part when its style is in the footnote or the cross-reference
        // category.
        return categories.contains(StyleCategory.FOOTNOTE) || categories.contains(StyleCategory.CROSS_REF);
    }

    // the functions ChapterFragment runs in the page; a verse's parts are "v3", "v3+1"... (or "v3a", "v3+1"...)
    private void writeScript() {
        // Visits "v3", then "v3+1", "v3+2" and so on until an id is missing. If "v3" is absent, it
        // starts from "v3a".
        addLine("function forEachPart(id, fn) { var el = document.getElementById(id); if (!el) { el = document.getElementById(id + 'a'); }"
                + " var i = 0; while (el) { fn(el); i++; el = document.getElementById(id + '+' + i); } }");
        addLine("function modifyClassOfElements(id, name, add) { forEachPart(id, function(el) {"
                + " if (add) { el.classList.add(name); } else { el.classList.remove(name); } }); }");
        addLine("function selectElements(id) { modifyClassOfElements(id, 'selected', true); }");
        addLine("function deselectElements(id) { modifyClassOfElements(id, 'selected', false); }");
        addLine("function highlightElements(id, color) { modifyClassOfElements(id, 'hlp' + color, true); }");
        // Removes every hlpN class from every part of the verse, whatever its colour number.
        addLine("function removeHighlightingFromElements(id) { forEachPart(id, function(el) { el.className = el.className.replace(/ ?hlp\\d+/g, ''); }); }");
        // The new link goes first in the verse's first part, where appendLinks puts bookmarks at
        // build time, and it uses the same B-n id and href.
        addLine("function addBookmark(id, index) { var el = document.getElementById(id) || document.getElementById(id + 'a');"
                + " if (el) { var link = document.createElement('a'); link.id = 'B-' + index; link.href = 'B-' + index;"
                + " link.innerHTML = '" + BOOKMARK_IMAGE + "'; el.insertBefore(link, el.firstChild); } }");
        addLine("function removeBookmark(index) { var link = document.getElementById('B-' + index); if (link) { link.parentNode.removeChild(link); } }");
        // Sets the start value, then the transition, then the end value 20 ms later, so the
        // browser animates the change.
        addLine("function fade(el, color1, color2, property, ms) { el.style.setProperty(property, color1);"
                + " el.style.transition = property + ' ' + ms + 'ms'; setTimeout(function() { el.style.setProperty(property, color2); }, 20); }");
        // a tap on a verse selects or deselects it (links are taps of their own)
        addLine("document.addEventListener('click', function(e) { for (var el = e.target; el && el.tagName; el = el.parentNode) {"
                + " if (el.tagName == 'A') { return; }"
                + " if (/^v\\d/.test(el.id)) { window.location.href = (el.classList.contains('selected') ? 'DESELECT-' : 'SELECT-')"
                + " + el.id.split('+')[0]; return; } } });");
    }
}
