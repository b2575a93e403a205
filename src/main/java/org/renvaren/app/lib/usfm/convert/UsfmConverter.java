package org.renvaren.app.lib.usfm.convert;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.Decoration;
import org.renvaren.app.lib.document.Annotation;
import org.renvaren.app.lib.document.ContentType;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Verse;

/**
 * Reads and writes the marker lines of a book, one marker per line, each starting with a
 * backslash.
 */
public class UsfmConverter {

    private StyleMap styleMap = null;

    public UsfmConverter(StyleMap styles) {
        styleMap = styles;
    }

    /**
     * Writes each marker as "\key value text", leaving out an empty value or text. Neither may be
     * null.
     */
    private void formatMarkers(List<Annotation> markers, List<String> lines) {
        StringBuilder sb = new StringBuilder();

        for (Annotation marker : markers) {
            sb.setLength(0);
            sb.append("\\").append(marker.getKey());
            if (!marker.getValue().isEmpty()) {
                sb.append(" ").append(marker.getValue());
            }
            if (!marker.getText().isEmpty())
                sb.append(" ").append(marker.getText());
            lines.add(sb.toString());
        }

    }

    private void addMarkersTo(Verse verse, List<Annotation> markers) {
        if (verse != null) {
            for (Annotation marker: markers) {
                verse.addMarker(marker);
            }
            markers.clear();
        }
    }

    private void parseLines(List<String> lines, Document doc, Verse immediateParent) {
        String marker;
        List<Annotation> waitingMarkers = new ArrayList<>();
        Annotation lastMarker = null;
        Verse parent = immediateParent;
        // Stays null until a page is begun, so entries before the first page are added with a null
        // page.
        Verse page = null;  // the page begun in these lines: titles and introduction lines after it belong to it
        int lineIndex = 0;
        String argument = "";

        doc.clearVisiblePages();

        for (String lineStd: lines) {
            String line;
            int indexEnd;

            // A byte order mark can only lead the first line.
            line = (lineIndex == 0) ? (lineStd = StringUtils.removeBom(lineStd)) : lineStd;

            // find leading \ if present
            if (line.startsWith("\\")) {
                // find the marker & move to end
                indexEnd = line.indexOf(" ");
                // A marker with no following space is handled below, where the whole line is the
                // marker.
                if (indexEnd > 0) {
                    marker = line.substring(1, indexEnd);
                    // Points past the backslash, the marker and one space. For "\v 3 x", the
                    // marker is "v" and the index is 3.
                    indexEnd = marker.length() + 2;
                    int lineLength = line.length();

                    // For "\c  12 text", the argument is "12" and line becomes "text".
                    if (StyleMap.isStructural(marker)) {
                        // there could be multiple spaces between marker & argument
                        while (indexEnd < lineLength && line.charAt(indexEnd) == ' ')
                            indexEnd++;
                        argument = "";
                        // get the argument
                        while (indexEnd < lineLength && line.charAt(indexEnd) != ' ') {
                            argument += line.charAt(indexEnd);
                            indexEnd++;
                        }
                        // move to remainder of the line after the argument
                        while (indexEnd < lineLength && line.charAt(indexEnd) == ' ')
                            indexEnd++;
                        line = line.substring(indexEnd);
                    } else {
                        if (indexEnd <= lineLength)
                            line = line.substring(indexEnd);
                        else
                            line = "";

                        // keep inline markers within the text
                        if (MarkerStyle.isInlineStyle(getStyleMap().get(marker)) || marker.contains("*")) {
                            // The marker is cleared, so the line is appended as continuation text
                            // to the previous marker.
                            line = "\\" + marker + " " + line;
                            marker = "";
                        }
                        argument = ""; // no leading argument in this case
                    }
                } else {
                    marker = line.substring(1);
                    line = "";
                    argument = "";
                }
            } else
                marker = "";

            if (StringUtils.isNotEmpty(marker)) {
                boolean isIntroduction = false;

                final EnumSet<StyleCategory> styles = MarkerStyle.categoriesOf(getStyleMap().get(marker));
                // Any marker starting with 'i' counts as introduction unless its style is ID.
                if (marker.charAt(0) == 'i' && !styles.contains(StyleCategory.ID))
                    isIntroduction = true;

                if (marker.equals("c")) {
                    // page heading
                    page = parent = doc.getOrCreatePageByText(argument);
                    addMarkersTo(parent, waitingMarkers);
                    lastMarker = parent.addMarkerFields(marker, argument, line);
                } else if (marker.equals("cp")) {
                    // title for page reference
                    if (parent != null)
                        parent.setReference(line);
                } else if (styles.contains(StyleCategory.STORY)) {
                    // image story line
                    doc.setKind(ContentType.PICTURE_STORY);
                    if (marker.equals("page")) {
                        page = parent = doc.getOrCreatePageByText(argument);
                    } else if (marker.equals("img")) {
                        if (parent != null) {
                            // Only the first image and the first top or bottom inset given for a
                            // page are kept.
                            if (!parent.hasImageFilename()) {
                                parent.setImageFilename(line.trim());
                            }
                        }
                    } else if (marker.equals("imgms")) {
                        if (parent != null) {
                            if (!parent.hasTimeline())
                                parent.setTimeline(new Decoration());
                            if (!parent.getTimeline().hasTopInset())
                                parent.getTimeline().setTopInsetFrom(line.trim());
                        }
                    } else if (marker.equals("imgme")) {
                        if (parent != null) {
                            if (!parent.hasTimeline())
                                parent.setTimeline(new Decoration());
                            if (!parent.getTimeline().hasBottomInset())
                                parent.getTimeline().setBottomInsetFrom(line.trim());
                        }
                    }
                } else if (!isIntroduction && styles.contains(StyleCategory.SECTION_HEADING)) {
                    lastMarker = new Annotation(marker, argument, line);
                    // Section headings wait until the next page or text marker, then are added
                    // before it.
                    waitingMarkers.add(lastMarker);
                } else if (styles.contains(StyleCategory.COMMENT)) {
                    lastMarker = null; // continuation lines of a comment are dropped too
                } else if (styles.contains(StyleCategory.MAJOR_TITLE) && styles.contains(StyleCategory.ENDING)) {
                    // an ending title is held back like a section heading
                    lastMarker = new Annotation(marker, "", line);
                    waitingMarkers.add(lastMarker);
                } else if (styles.contains(StyleCategory.ID) || styles.contains(StyleCategory.BOOK_HEADER) ||
                            styles.contains(StyleCategory.MAJOR_TITLE) || isIntroduction) {
                    // IDs, headers, titles and introduction lines go to the document, tied to the
                    // current page (null before any).
                    lastMarker = doc.addEntry(marker, styles, line, page);
                } else {
                    // section title, scripture text, etc.
                    if (parent == null) {
                        page = parent = doc.getOrCreatePageByText("");
                    }
                    addMarkersTo(parent, waitingMarkers);
                    lastMarker = parent.addMarkerFields(marker, argument, line);
                }
            } else if (lastMarker != null && StringUtils.isNotEmpty(line))  {
                // continuation line: append to the last marker
                lastMarker.appendText(line);
            }
            lineIndex++;
        }

        // Waiting headings are attached to the last page. With no page they are dropped.
        addMarkersTo(parent, waitingMarkers);
    }

    /**
     * Writes in the order id, book headers, major titles, introduction, then pages.
     */
    public List<String> exportLines(Document doc) {
        List<String> lines = new ArrayList<>();

        lines.add("\\id " + doc.getShortTitle());
        formatMarkers(doc.getBookHeaders(), lines);
        formatMarkers(doc.getMajorTitles(), lines);
        formatMarkers(doc.getIntroduction().getMarkers(), lines);

        for (Verse page: doc.getPages()) {
            formatMarkers(page.getMarkers(), lines);
        }

        return lines;
    }

    public StyleMap getStyleMap() {
        return styleMap;
    }

    public void importBook(List<String> lines, Document doc) {
        doc.clear();
        parseLines(lines, doc, null);
    }

    public void importInto(List<String> lines, Document doc, Verse verse) {
        // Only this verse's markers are cleared before the lines are parsed back into it.
        if (verse != null)
            verse.clearMarkers();
        // Headers and titles are cleared when importing into the first unfiltered verse of a book
        // with no introduction, so they are not added twice.
        if (!doc.hasIntroduction() && verse == doc.getFirstUnfiltered()) {
            doc.getBookHeaders().clear();
            doc.getMajorTitles().clear();
        }
        parseLines(lines, doc, verse);
    }

    /**
     * Clears the introduction, headers and titles but keeps pages, which are found again by their
     * page text.
     */
    public void reimportBook(List<String> lines, Document doc) {
        doc.getIntroduction().clearMarkers();
        doc.getBookHeaders().clear();
        doc.getMajorTitles().clear();
        parseLines(lines, doc, null);
    }
}
