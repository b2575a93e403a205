/*
 * Turns the marker text of one section, or of every page in a single-file document, into keyed
 * lines, then copies those lines into the page's phrases. collectParagraphs walks the markers,
 * strips markup, and cuts each text into phrases at the configured punctuation with
 * splitSentences. It then hands each verse's lines to addVerseText, which chooses their keys.
 * fillPhraseValues looks up each phrase's text by key. The segmentIndex field is shared:
 * collectParagraphs resets it and addVerseText advances it, so keys depend on that order of calls.
 */
package org.renvaren.app.lib.export.settings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.markup.QuoteUtils;
import org.renvaren.app.lib.common.settings.RegexReplacementList;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Annotation;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Level;
import org.renvaren.app.lib.document.Phrase;
import org.renvaren.app.lib.document.PhraseList;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.html.TextMarkupStripper;
import org.renvaren.app.lib.usfm.convert.MarkerStyle;
import org.renvaren.app.lib.usfm.convert.StyleCategory;
import org.renvaren.app.lib.usfm.convert.StyleMap;

public class TextExporter extends TextMarkupStripper {
    
    private Settings settings;
    private StyleMap styles;
    /**
     * Count of visible lines keyed so far in the current verse. It is reset at the start of
     * collectParagraphs and at each verse-number marker, and advanced only by the multi-line
     * phrase-level branch of addVerseText.
     */
    private int segmentIndex = 0;
    /**
     * Split characters from the settings after normalize; a space is in this set only when it was
     * written as \s.
     */
    private String punctuationBefore;
    private String closingQuoteChars;
    private String closingBracketChars;
    private String hyphenChars;
    private String separatorChars;
    private String quoteChars;
    
    public TextExporter(Settings settings, StyleMap styles) {
        this.settings = settings;
        this.styles = styles;
        // Quote chars are the closing quotes plus the ASCII double quote. The chars '.' and '-'
        // are in both the hyphen and separator sets; isInlinePunctuation checks hyphens first, so
        // these two count as inline only between two letters.
        this.punctuationBefore = normalize(settings.getPhraseEndChars());
        this.quoteChars = "\u2019\u201D\u00BB\u203A\"";
        this.closingQuoteChars = "\u2019\u201D\u00BB\u203A";
        this.closingBracketChars = ")]";
        this.hyphenChars = ".-'\u2019";
        this.separatorChars = ".,:-;";
    }

    private String numberToLabel(int value) {
        return PhraseList.toLabel(value);
    }
    
    /**
     * Each page starts keyed by its own verse string, and all pages append to one list in page
     * order.
     */
    private NameValueList collectDocument(Document doc) {
        NameValueList entries = new NameValueList();
        
        for (Verse verse: doc.getPages()) {
            collectParagraphs(entries, verse, verse.getVerseString());
        }

        return entries;
    }

    /**
     * A lone section starts from an empty verse number, so text before its first verse-number
     * marker is keyed from "" and section headings get no page prefix.
     */
    private NameValueList collectSection(Verse verse) {
        NameValueList entries = new NameValueList();
        
        collectParagraphs(entries, verse, "");

        return entries;
    }

    /**
     * Appends the phrases of one markup-stripped line to verseLines, each ending with
     * invisibleFlag. A phrase ends after a split char found outside tags, except at index 0 or in
     * the last four chars. Closing chars that follow the split char are kept with it, and the
     * spaces after it are skipped. For example, with "." as split char, He said.” Then he left.
     * gives He said.” and Then he left.
     */
    private void splitSentences(String line, List<String> verseLines, String invisibleFlag) {
        int i;
        int n = line.length();
        boolean isPunctuation;
        boolean isInsideTags = false;
        StringBuilder sb = new StringBuilder(line.length());
        char ch;
        char nextCh;
        char nextNextCh;
        
        for (i = 0; i < n; i++) {
            ch = line.charAt(i);
            sb.append(ch);

            // A '<' opens a tag only when a letter follows it and QuoteUtils accepts the tag
            // there; no split happens until the next '>'.
            if (ch == '<' && !isInsideTags) {
                if (i < n-1 && Character.isLetter(line.charAt(i+1)))
                    isInsideTags = QuoteUtils.isMarkupTag(QuoteUtils.tagAt(line, i));
            } else if (ch == '>' && isInsideTags) {
                isInsideTags = false;
            } else if (!isInsideTags && i > 0 && i < n-4) {
                isPunctuation = isPunctuationBefore(ch);
                // don't split numbers like 5,000 or 1:5 or 1.5
                if ((ch == ',' || ch == ':' || ch == ';' || ch == '.') && Character.isDigit(line.charAt(i-1))) {
                    nextCh = line.charAt(i+1);
                    nextNextCh = line.charAt(i+2);
                    // A digit, then a space, then a digit also blocks the split, as in "1, 2".
                    if (Character.isDigit(nextCh) || nextCh == ' ' && Character.isDigit(nextNextCh))
                        isPunctuation = false;
                }
                    
                if (isPunctuation) {
                    if (ch == ' ') {
                        // suppress leading spaces on sub-phrases
                        sb.setLength(sb.length()-1);
                        // Stepping back lets the space-skipping loop below consume this space
                        // along with any spaces that follow it.
                        i--;
                    } else if (ch == '\u0591') {
                        // special hebrew marks have to be moved
                        while (i < n-1 && Character.isAlphabetic(line.charAt(i+1))) {
                            sb.append(line.charAt(i+1));
                            i++;
                        }
                    }
                    if (i < n-1) {
                        nextCh = (i < n-1) ? line.charAt(i+1) : 0;
                        nextNextCh = (i < n-2) ? line.charAt(i+2) : 0;
                        // Keeps trailing closers with the phrase: quote chars, ')' or ']', another
                        // non-space split char, '>', or a space followed by a closing quote,
                        // bracket or '>'. In that last case both chars are taken, so "end. )"
                        // keeps " )". The loop stops once i reaches the last char.
                        while (isQuoteChar(nextCh) || isClosingBracket(nextCh) || 
                                nextCh != ' ' && isPunctuationBefore(nextCh) || nextCh == '>' ||
                                nextCh == ' ' && (isClosingQuote(nextNextCh) || isClosingBracket(nextNextCh) 
                                    || nextNextCh == '>')) {
                            if (nextCh == ' ') {
                                sb.append(nextCh).append(nextNextCh);
                                i += 2;
                            } else {
                                sb.append(nextCh);
                                i++;
                            }
                            if (i < n-1)
                                nextCh = (i < n-1) ? line.charAt(i+1) : 0;
                            else
                                break;
                            nextNextCh = (i < n-2) ? line.charAt(i+2) : 0;
                        }
                                
                    }

                    for (; i < n-1 && line.charAt(i+1) == ' '; i++) { }

                    if (sb.length() > 0) {
                        // append the invisible marker flag
                        sb.append(invisibleFlag);
                        verseLines.add(sb.toString());
                        sb.setLength(0);
                    }
                }
            }
        }
        // Whatever is left after the last split, including the final four chars, becomes the last
        // phrase.
        if (sb.length() > 0) {
            // append the invisible marker flag
            verseLines.add(sb.append(invisibleFlag).toString());
        }
    }
    
    /**
     * Spreads one verse's text over the phrases grouped under the verse and suffix of head.
     * slotNum rises each time the lookahead at i+1 enters a run of inline chars. When such a run
     * ends and slotNum equals nextSlot's number minus one, the trimmed text so far goes to the
     * current slot. For example, with nextSlot numbered 3 and text "In the", i=0 sees 'n' (slotNum
     * 2), i=1 sees ' ', and 2 == 3-1, so the first slot gets "In".
     */
    private void fillPhraseSlots(AudioChapter page, Phrase head, String verseText) {
        // group phrases into slots
        PhraseList slots = page.getPhrases().findGroup(head.getVerse(), head.getSuffix());
        int slotNum = 1;
        // True while the lookahead is inside a run of chars that isInlinePunctuation accepts.
        boolean isPunct = false;
        StringBuilder sb = new StringBuilder();
        Phrase slot = slots.isEmpty() ? null : slots.get(0);
        Phrase nextSlot = slots.getNext(0);
        
        int slotIndex = 0;
        // string together block text
        for (int i = 0; i < verseText.length(); i++) {
            sb.append(verseText.charAt(i));
            
            if (nextSlot != null && i+1 < verseText.length()) {
                if (isInlinePunctuation(verseText, i+1, hyphenChars, separatorChars)) {
                    if (!isPunct) {
                        isPunct = true;
                        slotNum++;
                    }
                }
                else if (isPunct) {
                    isPunct = false;
                    if (slotNum == nextSlot.getNumber()-1) {
                        slot.setText(sb.toString().trim());
                        sb.setLength(0);
                        slotIndex++;
                        slot = nextSlot;
                        nextSlot = slots.getNext(slotIndex);
                    }
                }
            }
        }
        // The current slot takes whatever text remains; when there are no slots, nothing is set.
        if (slot != null) {
            slot.setText(sb.toString().trim());
        }
    }

    /**
     * Turns one verse's phrase lines into entries; an empty list adds nothing. A single line is
     * keyed by verseNum, or by "." when it carries the "#.#" flag. At verse level, several lines
     * are joined with single spaces after their flags are stripped; otherwise each line gets its
     * own key.
     */
    private void addVerseText(NameValueList entries, String verseNum, List<String> verseLines) {
        String line;
        String invisibleFlag = "";
        String key;
        
        if (!verseLines.isEmpty()) {
            if (verseLines.size() == 1) {
                line = verseLines.get(0);
                if (line.endsWith("#.#")) {
                    // strip the invisible marker flag and key the line as "."
                    line = StringUtils.left(line, line.length()-3);
                    verseNum = ".";
                }
                entries.addEntry(verseNum, line.trim());
            } else {
                if (settings.getLevel() == Level.VERSE_LEVEL) {
                    StringBuilder sb = new StringBuilder();
                    for (String verseLine: verseLines) {
                        line = verseLine.trim();
                        if (line.endsWith("#.#")) {
                            // strip the invisible marker flag
                            line = StringUtils.left(line, line.length()-3);
                        }
                        if (sb.length() > 0)
                            sb.append(" ");
                        sb.append(line);
                    }
                    entries.addEntry(verseNum, sb.toString());
                } else {
                    for (String verseLine: verseLines) {
                        if (verseLine.endsWith("#.#")) {
                            // strip the invisible marker flag and key the line as "."
                            invisibleFlag = ".";
                            verseLine = StringUtils.left(verseLine, verseLine.length()-3);
                            key = invisibleFlag;
                        } else {
                            // Unsplit output with a verse number gives the first visible line
                            // verseNum and later lines an empty key. Split output, or an empty
                            // verse number, gives each line Phrase.makeId with the label of its
                            // segment index, so three lines of verse 3 use labels for 0, 1 and 2.
                            key = (!settings.isSplitOutput() && !StringUtils.isEmpty(verseNum))
                                    ? ((segmentIndex == 0) ? verseNum : "")
                                        : Phrase.makeId(verseNum, numberToLabel(segmentIndex));
                            // Only visible lines advance the index, so labels stay consecutive
                            // around invisible ones.
                            segmentIndex++;
                        }
                        entries.addEntry(key, verseLine.trim());
                    }
                }
            }
        }
    }
    
    /**
     * Walks a section's markers in order and collects phrase lines per verse. The lines are
     * flushed through addVerseText at each verse-number marker, at each kept heading, and once at
     * the end. pagePrefix keeps the starting verse key for heading keys.
     */
    private void collectParagraphs(NameValueList entries, Verse verse, String verseNum) {
        String key;
        String value;
        List<String> verseLines = new ArrayList<>();
        String invisibleFlag;
        int headingNum = 1;
        boolean canCollect;
        String pagePrefix = verseNum;
        
        segmentIndex = 0;

        for (Annotation marker: verse.getMarkers()) {
            key = marker.getKey();
            value = marker.getText();

            EnumSet<StyleCategory> styles = MarkerStyle.categoriesOf(getStyles().get(key));
            // Phrases from invisible-style markers are tagged with "#.#", which addVerseText later
            // strips, keying the line as ".".
            invisibleFlag = (styles.contains(StyleCategory.INVISIBLE)) ? "#.#" : "";
            canCollect = true;
            // The previous verse's lines are flushed under the old number before the switch; the
            // marker's own text is still collected below as the start of the new verse.
            if (styles.contains(StyleCategory.VERSE_NUMBER)) {
                addVerseText(entries, verseNum, verseLines);
                verseNum = marker.getValue();
                verseLines.clear();
                segmentIndex = 0;
            } else {
                if (styles.contains(StyleCategory.SECTION_HEADING)) {
                    // put section title as its own line
                    String skey = StringUtils.removeDigits(key);
                    if (settings.isVerseNumbering() && (skey.equals("s") || skey.equals("is"))) {
                        addVerseText(entries, verseNum, verseLines);
                        verseLines.clear();
                        entries.addEntry(pagePrefix+skey+Integer.toString(headingNum), value.trim());
                        headingNum++;
                    }
                    canCollect = false;
                }
            }
            if (canCollect && StringUtils.isNotEmpty(value)) {
                value = stripAll(value).trim(); // removes any html tags
                splitSentences(value, verseLines, invisibleFlag);
            }
        }
        
        addVerseText(entries, verseNum, verseLines);
        
        // For Aeneas output, the project's regex replacements run over every entry in the list
        // once this section's entries are in.
        if (settings.isAeneasFormat()) {
            applyTextReplacements(entries);
        }
    }

    private boolean isQuoteChar(char ch) {
        return quoteChars.indexOf(ch) >= 0;
    }

    /**
     * True when the char at pos belongs inside a word: a letter, digit or word char. A hyphen char
     * counts only between two letters, like the '-' in "well-known", and a separator only between
     * two digits, like the ':' in "12:15". Such chars at either end of the line give false, as
     * does every other char. pos must be a valid index.
     */
    public static boolean isInlinePunctuation(String line, int pos, String hyphenChars, String separatorChars) {
        boolean result = false;
        char prevCh;
        char ch = line.charAt(pos);

        if (Character.isLetterOrDigit(ch)) {
            result = true;
        } else if (StringUtils.isWordChar(ch)) {
            result = true;
        } else if (hyphenChars.indexOf(ch) >= 0) {
            result = false;
            if (pos > 0 && pos < line.length()-1) {
                prevCh = line.charAt(pos-1);
                ch = line.charAt(pos+1);
                result = Character.isLetter(prevCh) && Character.isLetter(ch);
            }
        } else if (separatorChars.indexOf(ch) >= 0) {
            // allow time separators like 12:15
            result = false;
            if (pos > 0 && pos < line.length()-1) {
                prevCh = line.charAt(pos-1);
                ch = line.charAt(pos+1);
                result = Character.isDigit(prevCh) && Character.isDigit(ch);
            }
        }

        return result;
    }
    private boolean isClosingQuote(char ch) {
        return (closingQuoteChars.indexOf(ch) >= 0);
    }
    
    private boolean isClosingBracket(char ch) {
        return (closingBracketChars.indexOf(ch) >= 0);
    }
    
    private boolean isPunctuationBefore(char ch) {
        return (punctuationBefore.indexOf(ch) >= 0);
    }

    /**
     * Removes literal spaces, then turns each two-char \s into a real space before unescaping, so
     * ". , \s" becomes "., ". The argument must not be null.
     */
    public static String normalize(String punctuationBefore) {
        return StringUtils.unescape(punctuationBefore.replace(" ", "").replace("\\s", " "));
    }

    private StyleMap getStyles() {
        return styles;
    }

    /**
     * Fills the phrases of the audio chapter linked to parent from freshly collected entries;
     * nothing happens without a chapter that has phrases. Heading heads and single-part phrase
     * heads take the first entry keyed by their id, or an empty text when there is none.
     * Multi-part heads with no text yet take the entry keyed by verse plus suffix and spread it
     * over their slots.
     */
    public void fillPhraseValues(Document doc, Verse parent) {
        String value;

        AudioChapter page = doc.getSongForPage(parent);
        if (page != null && page.hasPhrases()) {
            NameValueList entries = collectEntries(doc, parent);

            page.getPhrases().consolidate();
            page.getPhrases().setSplit(true);

            NameValue entry;
            for (Phrase head: page.getPhrases()) {
                value = "";
                String key;
                switch (head.getLevel()) {
                    case VERSE_LEVEL:
                        {
                            StringBuilder sb = new StringBuilder();
                            for (NameValue entry2: entries) {
                                // Only keys that begin with a digit are joined, so ".", "" and
                                // "s1" are skipped. A key whose leading digits are "3" joins verse
                                // 3, while one with leading digits "31" does not.
                                if (StringUtils.startsWithDigit(entry2.getName())) {
                                    key = StringUtils.leadingDigits(entry2.getName());
                                    
                                    if (head.getVerse().equals(key)) {
                                        if (sb.length() > 0)
                                            sb.append(" ");
                                        sb.append(entry2.getText());
                                    }
                                }
                            }
                            // append all line-level entries to the verse
                            head.setText(sb.toString());
                        }
                        break;
                    case HEADING_LEVEL:
                        entry = entries.findByName(head.getId());
                        if (entry != null) {
                            value = entry.getText();
                        }
                        // always set, even when the value is empty
                        head.setText(value);
                        break;
                    case PHRASE_LEVEL:
                        if (!head.isMultiPart()) {
                            entry = entries.findByName(head.getId());
                            if (entry != null) {
                                value = entry.getText();
                            }
                            // always set, even when the value is empty
                            head.setText(value);
                        } else {
                            // multi-part phrases: get sub-phrases within verse
                            if (StringUtils.isEmpty(head.getText())) {
                                entry = entries.findByName(head.getVerse()+head.getSuffix());
                                if (entry != null) {
                                    fillPhraseSlots(page, head, entry.getText());
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Single-file documents are collected page by page across the whole document; otherwise only
     * the section of parent is read, starting from an empty verse key.
     */
    public NameValueList collectEntries(Document doc, Verse parent) {
        return (doc.isSingleFilePicture()) ? collectDocument(doc) : collectSection(parent);
    }

    private void applyTextReplacements(NameValueList entries) {
        // apply the project's text replacements
        RegexReplacementList projectTransform = settings.getProjectTransform();
        if (projectTransform != null) {
            for (NameValue nv: entries) {
                // setText trims the replaced text again and strips any leading no-break spaces.
                nv.setText(projectTransform.applyAll(nv.getText()));
            }
        }
    }
}
