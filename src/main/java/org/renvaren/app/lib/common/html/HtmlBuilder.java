/*
 * Builds an HTML document as text in a body buffer that subclasses fill in order: reset writes the
 * opening for the current output mode, then openHead/closeHead, openBody, content lines, closeBody
 * and closeHtml append the rest, and getBody returns the result. Small helpers build tag strings
 * in one shared scratch buffer. Each helper clears the buffer first and returns a String, so a
 * returned string keeps its text after later calls. convertLinks turns [text](url) links into
 * anchors and sorts the targets into audio, web and other links; outside APP mode it also records
 * audio file names. The mode set by setMode decides the document opening, the space entity and how
 * audio links are written.
 */
package org.renvaren.app.lib.common.html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.util.HtmlEscaper;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.fonts.FontFace;
import org.renvaren.app.lib.common.settings.fonts.HistoryList;
import org.renvaren.app.lib.common.settings.styles.LineMode;

/*----------------------------------------------------------------------------------------------
 * Base class for Html pages.
 *--------------------------------------------------------------------------------------------*/

public class HtmlBuilder {
    /**
     * The platform line separator is appended after every line that addLine and appendLine write,
     * so line endings in the output follow the running system.
     */
    protected static String lineSeparator = System.getProperty("line.separator");

    /**
     * The page being built. reset empties it and getBody returns a copy of its text.
     */
    protected StringBuilder body;
    protected OutputMode mode;
    /**
     * Reused for every tag string. A caller that keeps the StringBuilder returned by resetScratch
     * loses its contents at the next reset.
     */
    private StringBuilder scratch;
    private String fontFolder = "";
    private boolean compactSpaces = true;
    /**
     * Set by setMode. EPUB gets the numeric &#160;, because its XHTML is read as XML and XML knows
     * no named &nbsp; entity without a DTD. The other modes get &nbsp;.
     */
    protected String spaceEntity = "&nbsp;";
    /**
     * Holds the class of the last div opened by createDiv, openDiv or openDivInto. Closing a div
     * does not clear it.
     */
    protected String currentClass = ""; // currently open div's class
    /**
     * When false, convertLinks reduces each link to its text instead of building an anchor.
     */
    private boolean linksEnabled = true;
    /**
     * Compiled on first use by getLinkPattern and reused after that.
     */
    private Pattern linkPattern = null;
    /**
     * File names of audio links in the order they appear since the last reset. Its size after each
     * add gives the number in each audio element's id.
     */
    private List<String> audioFiles = null;

    public HtmlBuilder() {
        initBuffers(OutputMode.APP);
    }

    public HtmlBuilder(OutputMode mode) {
        initBuffers(mode);
    }

    /**
     * The class and the text are inserted exactly as given, with no escaping.
     */
    protected static void appendSpan(StringBuilder buf, String className, String text) {
        buf
                .append("<span class=\"")
                .append(className)
                .append("\">")
                .append(text)
                .append("</span>");
    }

    protected static String escapeHtml(String text) {
        return HtmlEscaper.INSTANCE.escape(text);
    }

    /**
     * audioFiles is created here; reset and convertLinks need it to exist before they clear it or
     * add to it.
     */
    private void initBuffers(OutputMode mode) {
        body = new StringBuilder();
        body.setLength(0);
        scratch = new StringBuilder();
        setMode(mode);
        audioFiles = new ArrayList<String>();
    }

    protected String getBody() {
        return body.toString();
    }

    /*------------------------------------------------------------------------------------------
     * Wrap text in a div span'ing the line
     *----------------------------------------------------------------------------------------*/
    protected String wrapDiv(String divClass, String text) {
        return createDiv(divClass, null, text);
    }

    /*------------------------------------------------------------------------------------------
     * Create a div span'ing the line
     *----------------------------------------------------------------------------------------*/
    protected String createDiv(String divClass, String id, String text) {
        // The div starts on a new line and is closed inside the same string. A null or empty id
        // adds no id attribute. Example: ("settings-summary", "S-3", "On") gives a line break
        // followed by <div class="settings-summary" id="S-3">On</div>.
        StringBuilder div = resetScratch();
        div.append(lineSeparator);
        div.append("<div class=\"").append(divClass).append("\"");
        if (StringUtils.isNotEmpty(id)) {
            div.append(" id=\"").append(id).append("\"");
        }
        div.append(">");
        div.append(text).append("</div>");
        currentClass = divClass;
        return div.toString();
    }

    /*------------------------------------------------------------------------------------------
     * Append a line to the body buffer
     *----------------------------------------------------------------------------------------*/
    protected void addLine(String line) {
        body.append(line).append(lineSeparator);
    }

    /*------------------------------------------------------------------------------------------
     * Append a close div tag to the stringbuilder
     *----------------------------------------------------------------------------------------*/
    protected void closeDiv(StringBuilder sb) {
        sb.append("</div>");
    }

    /*------------------------------------------------------------------------------------------
     * Append a line to the stringbuilder
     *----------------------------------------------------------------------------------------*/
    protected void appendLine(StringBuilder sb, String text) {
        sb.append(text).append(lineSeparator);
    }

    /*-----------------------------------------------------------------------------------------
     * Append styles for the current font list
     *---------------------------------------------------------------------------------------*/
    protected void appendFontFaces(HistoryList list, String path, boolean isLoaded,
                                   StringBuilder sb) {
        // Writes nothing when isLoaded is true. Otherwise each font gets one @font-face block, and
        // a blank line follows even when the list is empty.
        if (!isLoaded) {
            for (FontFace fontFace : list) {
                appendLine(sb, "@font-face {");
                appendLine(sb, "    font-family: " + fontFace.getFamily() + ";");

                String fontPath = fontFace.getFileName();
                // With path "fonts" and file "A.ttf", the rule becomes src: url('fonts/A.ttf').
                // With an empty path the file name is used as it is.
                if (StringUtils.isNotEmpty(path)) {
                    fontPath = path + "/" + fontPath;
                }

                // When a format is present, two spaces separate url(...) from format(...).
                String fontFormatClause = "";
                if (fontFace.hasFormat()) {
                    fontFormatClause = "  format('" + fontFace.getFormat() + "')";
                }
                appendLine(sb, "    src: url('" + fontPath + "')" + fontFormatClause + ";");

                // Any further descriptors come from the font's own single-line CSS and are skipped
                // when that CSS is empty.
                String css = fontFace.toCss(LineMode.SINGLE_LINE);
                if (StringUtils.isNotEmpty(css)) {
                    appendLine(sb, "    " + css);
                }
                appendLine(sb, "}");
            }
            appendLine(sb, "");
        }
    }

    /*------------------------------------------------------------------------------------------
     * Set the html rendering mode.
     *----------------------------------------------------------------------------------------*/
    public void setMode(OutputMode mode) {
        this.mode = mode;
        // Each of the three modes sets both spaceEntity and compactSpaces, so switching modes
        // never leaves a value from the previous mode.
        switch (mode) {
            case APP:
                spaceEntity = "&nbsp;";
                compactSpaces = true;
                break;

            case EPUB:
                spaceEntity = "&#160;";
                compactSpaces = false;
                break;

            case HTML:
                spaceEntity = "&nbsp;";
                compactSpaces = false;
                break;
        }
    }

    /*------------------------------------------------------------------------------------------
     * Create an open div tag
     *----------------------------------------------------------------------------------------*/
    protected String openDiv(String cssClass, String id) {
        // Returns only the opening tag, which the caller closes, for example with closeDivTag.
        // Unlike createDiv, it adds no line separator in front.
        StringBuilder sb = resetScratch();
        sb.append("<div class=\"").append(cssClass).append("\"");
        if (StringUtils.isNotEmpty(id)) {
            sb.append(" id=\"").append(id).append("\"");
        }
        sb.append(">");
        currentClass = cssClass;
        return sb.toString();
    }

    protected StringBuilder getBodyBuilder() {
        return body;
    }

    /*------------------------------------------------------------------------------------------
     * Append a div markup to the stringbuilder
     *----------------------------------------------------------------------------------------*/
    protected void openDivInto(StringBuilder sb, String cssClass) {
        // Writes straight into the given builder rather than the scratch buffer, starting on a new
        // line.
        sb.append(lineSeparator)
                .append("<div class=\"").append(cssClass).append("\">");
        currentClass = cssClass;
    }

    /*------------------------------------------------------------------------------------------
     * Append span for text
     *
     * @return span markup
     *----------------------------------------------------------------------------------------*/
    protected String spanHtml(String className, String text) {
        StringBuilder sb = resetScratch();
        appendSpan(sb, className, text);
        return sb.toString();
    }

    /*------------------------------------------------------------------------------------------
     * Clear the scratch buffer and return it
     *----------------------------------------------------------------------------------------*/
    protected StringBuilder resetScratch() {
        // Clears the buffer in place and hands out the same StringBuilder every time. Text from an
        // earlier call is lost unless it was already turned into a String.
        scratch.delete(0, scratch.length());
        return scratch;
    }

    /*------------------------------------------------------------------------------------------
     * Open the body tag
     *----------------------------------------------------------------------------------------*/
    protected void openBody(String divClass) {
        addLine("<body class=\"" + divClass + "\">");
    }

    protected String openDivNoId(String cssClass) {
        return openDiv(cssClass, null);
    }

    /*------------------------------------------------------------------------------------------
     * Start a new document for the current mode
     *----------------------------------------------------------------------------------------*/
    protected void reset() {
        // Must run before each new page. It drops the previous page's text and audio list, then
        // writes the opening that closeHtml later matches with </html>.
        body.setLength(0);
        audioFiles.clear();

        switch (mode) {
            case APP:
                addLine("<html>");
                break;

            case EPUB:
                // EPUB gets an XML declaration and the XHTML and EPUB namespaces, HTML gets a
                // doctype, and APP gets a bare <html>.
                addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                addLine("<html xmlns=\"http://www.w3.org/1999/xhtml\" "
                        + "xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"en\" lang=\"en\">");
                break;

            case HTML:
                addLine("<!DOCTYPE html>");
                addLine("<html>");
                break;
        }
    }

    /*------------------------------------------------------------------------------------------
     * Convert markdown links to html text
     *----------------------------------------------------------------------------------------*/
    protected String convertLinks(final String text) {
        String newText = text;
        // With links disabled, each [text](url) is reduced to its text.
        if (!linksEnabled) {
            newText = stripLinks(text);
        } else {
            // Handle [text](url) links
            Matcher linkMatches = getLinkPattern().matcher(text);
            // appendReplacement copies the text between matches into result, and appendTail copies
            // what is left, so text without links comes back unchanged.
            StringBuffer result = new StringBuffer(text.length());
            while (linkMatches.find()) {
                String linkText = linkMatches.group(1);
                String url = linkMatches.group(2);
                // Whitespace is removed and the URL lowercased before the test, so " Java
                // Script:x" also matches; such a target becomes "#".
                if (url.replaceAll("\\s", "").toLowerCase().startsWith("javascript:")) {
                    url = "#";      // a script is no link target
                }
                String prefix = "";
                String suffix = "";
                String linkClass = "";
                // Audio is tested first. isAudioLink rejects any http target, so web links never
                // reach the audio branch.
                if (isAudioLink(url)) {
                    linkClass = " class=\"audio-link\"";
                    if (mode == OutputMode.APP) {
                        // In APP mode the target becomes "A-" plus the file name from
                        // StringUtils.getFileName. This is the same prefix-plus-key form as the
                        // "I-" and "L-" targets that the settings page scripts navigate to.
                        url = "A-" + StringUtils.getFileName(url);
                    } else {
                        // In the other modes the file name is recorded, and the list size after
                        // the add numbers the element: the first audio link on a page gets "audio"
                        // plus 1 padded by padNumber to width 3. An <audio> element pointing at
                        // audio/<name> is placed before the anchor, whose href becomes "#" and
                        // whose onClick plays that element.
                        audioFiles.add(StringUtils.getFileName(url));
                        String audioId = "audio" + StringUtils.padNumber(audioFiles.size(), 3);
                        String audioUrl = "audio/" + StringUtils.getFileName(url);
                        prefix = "<audio id=\"" + audioId + "\" src=\"" + escapeHtml(audioUrl) + "\" preload=\"auto\"></audio>";
                        url = "#";
                        suffix = " onClick=\"document.getElementById('" + audioId + "').play();\"";
                    }
                } else if (isWebLink(url)) {
                    linkClass = " class=\"web-link\"";
                }
                // The URL is escaped for the href attribute; the class attribute comes after any
                // onClick.
                String linkTag = prefix + "<a href=\"" + escapeHtml(url) + "\"" + suffix + linkClass + ">" + linkText + "</a>";
                // quoteReplacement keeps any "$" or "\" in the tag as literal characters;
                // appendReplacement would otherwise read them as group references.
                linkMatches.appendReplacement(result, Matcher.quoteReplacement(linkTag));
            }
            linkMatches.appendTail(result);
            newText = result.toString();
        }
        return newText;
    }

    /*------------------------------------------------------------------------------------------
     * Append the end of the html document to main display buffer
     *----------------------------------------------------------------------------------------*/
    protected void closeHtml() {
        addLine("</html>");
    }

    /*------------------------------------------------------------------------------------------
     * Strip markdown links
     *----------------------------------------------------------------------------------------*/
    protected String stripLinks(final String text) {
        // Keeps only group 1, so "see [docs](x.html)" becomes "see docs"; text with no match comes
        // back as it is.
        Matcher linkMatches = getLinkPattern().matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (linkMatches.find()) {
            linkMatches.appendReplacement(result, Matcher.quoteReplacement(linkMatches.group(1)));
        }
        linkMatches.appendTail(result);
        return result.toString();
    }

    /*------------------------------------------------------------------------------------------
     * Open the head section.
     *----------------------------------------------------------------------------------------*/
    protected void openHead() {
        addLine("<head>");
    }

    /*------------------------------------------------------------------------------------------
     * Close the head section.
     *----------------------------------------------------------------------------------------*/
    protected void closeHead() {
        addLine("</head>");
    }

    protected boolean isWebLink(String url) {
        // The test ignores case and accepts any URL starting with "http", so "https" counts too.
        return url.toLowerCase().startsWith("http");
    }

    protected void closeBody() {
        addLine("</body>");
    }

    protected boolean isAudioLink(String url) {
        // Lowercasing lets "Bell.MP3" match "mp3". A null extension counts as not audio.
        String url2 = url.toLowerCase();
        if (url2.startsWith("http")) {
            return false;
        } else {
            String ext = StringUtils.getFileExtension(url2);
            return ((ext != null) && (ext.equals("mp3") || ext.equals("ogg") || ext.equals("wav")));
        }
    }

    /*------------------------------------------------------------------------------------------
     * Return a close div tag
     *----------------------------------------------------------------------------------------*/
    protected String closeDivTag() {
        return "</div>";
    }

    protected boolean isAppMode() {
        return mode == OutputMode.APP;
    }

    protected boolean isEpubMode() {
        return mode == OutputMode.EPUB;
    }

    public OutputMode getMode() {
        return mode;
    }

    protected boolean getCompactSpaces() {
        return compactSpaces;
    }

    public String getFontFolder() {
        return fontFolder;
    }

    protected Pattern getLinkPattern() {
        // The lazy groups stop at the first "]" and ")", so two links in one text match
        // separately. With no flags, "." does not cross line breaks, so a link split over two
        // lines does not match.
        if (linkPattern == null) {
            linkPattern = Pattern.compile("\\[(.*?)\\]\\((.*?)\\)", 0);
        }
        return linkPattern;
    }
}
