/*
 * Maps marker strings to their styles and answers category queries by marker; registerDefaults
 * fills it with a fixed table of kinds and category sets. Every add method goes through addStyle,
 * which builds a fresh MarkerStyle and puts it under its marker. A later add for the same marker
 * therefore replaces the earlier entry and leaves any object returned before detached from the
 * map. The typed adds then set kind and categories on that new object and return it for further
 * setup. Lookups for markers never added yield an empty category set rather than null, so callers
 * can test membership without a null check.
 */
package org.renvaren.app.lib.usfm.convert;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Hash map of styles keyed by marker
 */
public class StyleMap extends HashMap<String, MarkerStyle>
{
  /**
   * Tests only the marker text, not the map, so it answers the same whether or not
   * registerDefaults ran. Only "c", "v" and "page" return true, and the match is exact and
   * case-sensitive: "C" or "v1" give false. A null marker throws a NullPointerException because
   * equals is called on it.
   */
  public static boolean isStructural(String marker) { return marker.equals("c") || marker.equals("v") || marker.equals("page"); }

  /**
   * Creates a style with no kind and no categories and stores it, replacing any style already
   * under this marker (HashMap.put). The returned object is the one now in the map, so setters
   * called on it take effect in later lookups.
   */
  public MarkerStyle addStyle(String marker) {
    MarkerStyle markerStyle = new MarkerStyle(marker);
    put(marker, markerStyle);
    return markerStyle;
  }

  /**
   * Same as addStyle but also sets the kind; with no category set, MarkerStyle.isInline falls back
   * to the kind, so CHARACTER_STYLE here yields inline and any other kind does not.
   */
  public MarkerStyle addStyleOfType(String marker, StyleKind type) {
    MarkerStyle markerStyle = addStyle(marker);
    markerStyle.setType(type);
    return markerStyle;
  }

  /**
   * Stores the given set by reference, not a copy, so a caller that reuses one EnumSet across
   * markers ties their categories together; registerDefaults avoids that by building a new set
   * with EnumSet.of on every call.
   */
  public MarkerStyle addCategorizedStyle(String marker, StyleKind type, EnumSet<StyleCategory> categories) {
    MarkerStyle markerStyle = addStyle(marker);
    markerStyle.setType(type);
    markerStyle.setCategories(categories);
    return markerStyle;
  }

  /**
   * Adds or replaces entries and never removes any, so markers added earlier that are not in this
   * table survive, while earlier entries under the same markers are replaced; within the table a
   * marker listed twice would keep only its later line.
   */
  public void registerDefaults() {
    // BOOK HEADERS SECTION (AFTER id)
    // Paragraph markers
    addCategorizedStyle("id", StyleKind.NONE, EnumSet.of(StyleCategory.ID));
    // Header markers get StyleKind.NONE, so MarkerStyle.isParagraphStyle is false for them;
    // callers that need to find them must test BOOK_HEADER or ID via hasCategory, since the kind
    // does not single them out.
    addCategorizedStyle("h", StyleKind.NONE, EnumSet.of(StyleCategory.BOOK_HEADER));
    addCategorizedStyle("h1", StyleKind.NONE, EnumSet.of(StyleCategory.BOOK_HEADER));
    addCategorizedStyle("h2", StyleKind.NONE, EnumSet.of(StyleCategory.BOOK_HEADER));
    addCategorizedStyle("toc1", StyleKind.NONE, EnumSet.of(StyleCategory.BOOK_HEADER));
    addCategorizedStyle("toc2", StyleKind.NONE, EnumSet.of(StyleCategory.BOOK_HEADER));
    addCategorizedStyle("toc3", StyleKind.NONE, EnumSet.of(StyleCategory.BOOK_HEADER));

    // TITLES, HEADINGS, AND LABELS SECTION
    // Paragraph markers
    addCategorizedStyle("mt", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE));
    // Title markers are PARAGRAPH_STYLE, so isParagraphStyle is true, and none carries INLINE, so
    // isInline is false. Each numbered variant needs its own entry: a lookup for "mt5" finds
    // nothing and yields an empty set.
    addCategorizedStyle("mt1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE));
    addCategorizedStyle("mt2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE));
    addCategorizedStyle("mt3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE));
    addCategorizedStyle("mt4", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE));
    addCategorizedStyle("st", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE));
    // The "mte" markers carry ENDING on top of MAJOR_TITLE, so a MAJOR_TITLE test matches both
    // groups and ENDING tells them apart: hasCategory("mte1", ENDING) is true, hasCategory("mt1",
    // ENDING) is false.
    addCategorizedStyle("mte", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE, StyleCategory.ENDING));
    addCategorizedStyle("mte1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE, StyleCategory.ENDING));
    addCategorizedStyle("mte2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.MAJOR_TITLE, StyleCategory.ENDING));

    // INTRODUCTIONS
    // Paragraph markers
    addCategorizedStyle("ip", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    // Introduction markers pair a structural category with INTRODUCTION, so one INTRODUCTION test
    // covers the paragraphs, headings, lists, poetry and blank line of this group, while a
    // PARAGRAPH test also matches the main-text paragraphs registered further down.
    addCategorizedStyle("ipi", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("im", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("imi", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("ipq", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("imq", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("ipr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("iot", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("io", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("io1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("io2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));
    addCategorizedStyle("io3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH, StyleCategory.INTRODUCTION));

    // Section heading markers
    addCategorizedStyle("imt", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION));
    // These count as section headings for category tests, not titles: hasCategory("imt1",
    // MAJOR_TITLE) is false even though the "mt" markers above are titles.
    addCategorizedStyle("imt1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION));
    addCategorizedStyle("imt2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION));
    addCategorizedStyle("is", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION));
    addCategorizedStyle("is1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION));
    addCategorizedStyle("is2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION));
    // Like "mte", these add ENDING, here on top of SECTION_HEADING and INTRODUCTION, so a test for
    // any one of the three matches them.
    addCategorizedStyle("imte", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION, StyleCategory.ENDING));
    addCategorizedStyle("imte1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION, StyleCategory.ENDING));
    addCategorizedStyle("imte2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.INTRODUCTION, StyleCategory.ENDING));

    // List item markers
    addCategorizedStyle("ili", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST, StyleCategory.INTRODUCTION));
    // The "ili" markers share LIST with the "li" markers below and differ only by INTRODUCTION, so
    // a list test that must leave out introduction lists needs both checks.
    addCategorizedStyle("ili1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST, StyleCategory.INTRODUCTION));
    addCategorizedStyle("ili2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST, StyleCategory.INTRODUCTION));
    addCategorizedStyle("ili3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST, StyleCategory.INTRODUCTION));

    // Poetry markers
    addCategorizedStyle("iq", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));
    addCategorizedStyle("iq1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));
    addCategorizedStyle("iq2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));
    addCategorizedStyle("iq3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));
    addCategorizedStyle("iq4", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));
    // Every introduction poetry marker is PARAGRAPH_STYLE with no INLINE, so isInline is false for
    // all of them.
    addCategorizedStyle("iqc", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));
    addCategorizedStyle("iqr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY, StyleCategory.INTRODUCTION));

    // Character markers unique to the introduction: ior
    addCategorizedStyle("ior", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.INTRODUCTION, StyleCategory.REFERENCE, StyleCategory.INLINE));

    // PARAGRAPHS SECTION
    // Paragraph markers
    addCategorizedStyle("p", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    // Main-text paragraphs carry PARAGRAPH alone; hasCategory(marker, INTRODUCTION) is false for
    // them, which is what separates "p" from "ip" in category tests.
    addCategorizedStyle("m", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("lit", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pc", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pmo", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pm", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pmc", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pmr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pi", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pi1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("pi2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));
    addCategorizedStyle("mi", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.PARAGRAPH));

    // TABLES, LISTS, QUOTES, AND DESIGN TEXT SECTION
    // Section headings
    addCategorizedStyle("ms", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    // Section headings carry SECTION_HEADING; "mr" and "r" also add REFERENCE, which they share
    // with the inline "ior" and "rq", so a REFERENCE test alone mixes paragraph-level and inline
    // markers.
    addCategorizedStyle("ms1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("ms2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("mr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.REFERENCE));
    addCategorizedStyle("s", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("s1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("s2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("s3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("s4", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    addCategorizedStyle("sr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    // Parallel passage reference
    addCategorizedStyle("r", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING, StyleCategory.REFERENCE));
    // Unlike its neighbours, "rq" is CHARACTER_STYLE with INLINE, so
    // MarkerStyle.isInlineStyle(get("rq")) is true and isParagraphStyle is false, even though it
    // sits among headings.
    addCategorizedStyle("rq", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.INLINE, StyleCategory.REFERENCE));
    //Descriptive Title
    addCategorizedStyle("d", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    //Speaker Identification
    addCategorizedStyle("sp", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.SECTION_HEADING));
    // List item markers
    addCategorizedStyle("li", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST));
    // List items carry LIST; the "zoli" and "zuli" entries near the end use LIST_ITEM instead, so
    // a LIST test does not match them.
    addCategorizedStyle("li1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST));
    addCategorizedStyle("li2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST));
    addCategorizedStyle("li3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST));
    addCategorizedStyle("li4", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.LIST));
    // Poetry markers
    addCategorizedStyle("q", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    // Poetry lines are PARAGRAPH_STYLE with POETRY only; numbered variants go up to "q4" and
    // "qm2", and any higher number has no entry.
    addCategorizedStyle("q1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("q2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("q3", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("q4", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("qc", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("qr", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("qa", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("qm", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("qm1", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    addCategorizedStyle("qm2", StyleKind.PARAGRAPH_STYLE, EnumSet.of(StyleCategory.POETRY));
    // Acrostic header
    addCategorizedStyle("qac", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.INLINE));

    // COMMENTS SECTION
    // Block style markers
    addCategorizedStyle("rem", StyleKind.NONE, EnumSet.of(StyleCategory.COMMENT));
    // Comment markers are StyleKind.NONE with COMMENT only, so neither isParagraphStyle nor
    // isInline holds for them; a COMMENT test is the only way the map tells them apart.
    addCategorizedStyle("sts", StyleKind.NONE, EnumSet.of(StyleCategory.COMMENT));
    // One-line comments
    addCategorizedStyle("ide", StyleKind.NONE, EnumSet.of(StyleCategory.COMMENT));
    addCategorizedStyle("restore", StyleKind.NONE, EnumSet.of(StyleCategory.COMMENT));
    addCategorizedStyle("periph", StyleKind.NONE, EnumSet.of(StyleCategory.COMMENT));

    // SPECIAL FEATURES SECTION
    // Paragraph marker
    addCategorizedStyle("b", StyleKind.NONE, EnumSet.of(StyleCategory.BLANK_LINE));
    // "ib" has BLANK_LINE plus INTRODUCTION, so a BLANK_LINE test matches both "b" and "ib", and
    // INTRODUCTION separates them.
    addCategorizedStyle("ib", StyleKind.NONE, EnumSet.of(StyleCategory.BLANK_LINE, StyleCategory.INTRODUCTION));

    // CHAPTER NUMBERS, VERSE NUMBERS, AND RELATED MARKERS SECTION
    // Chapter and verse markers
    addCategorizedStyle("c", StyleKind.NONE, EnumSet.of(StyleCategory.CHAPTER_NUMBER));
    // "c" and "v" are also markers that isStructural names, but that method reads only the string;
    // their categories here, CHAPTER_NUMBER and VERSE_NUMBER, are what hasCategory sees.
    addCategorizedStyle("v", StyleKind.NONE, EnumSet.of(StyleCategory.VERSE_NUMBER));
    // Verse markers
    addCategorizedStyle("va", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    // Other numbering markers
    addCategorizedStyle("cp", StyleKind.NONE, EnumSet.of(StyleCategory.CHAPTER_CHARACTER));

    // FOOTNOTES SECTION
    // Paragraph markers
    addCategorizedStyle("f", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    // Note markers are StyleKind.NONE but carry INLINE, so isInline is true through the category
    // set even though the kind alone would give false; isParagraphStyle stays false.
    addCategorizedStyle("fe", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    // Footnote markers
    addCategorizedStyle("fr", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    // Each footnote sub-marker repeats FOOTNOTE and INLINE, so a FOOTNOTE test matches "f" and
    // each of these alike; only the marker string tells them apart.
    addCategorizedStyle("fk", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fq", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fqa", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fl", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fp", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fv", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("ft", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fdc", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    addCategorizedStyle("fm", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));

    // CROSS REFERENCES SECTION
    // Paragraph markers
    addCategorizedStyle("x", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    // Cross-reference markers mirror the footnote group with CROSS_REF in place of FOOTNOTE, also
    // StyleKind.NONE with INLINE.
    addCategorizedStyle("xo", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    addCategorizedStyle("xk", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    addCategorizedStyle("xq", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    addCategorizedStyle("xt", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    addCategorizedStyle("xot", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    addCategorizedStyle("xnt", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));
    addCategorizedStyle("xdc", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));

    // END NOTES
    addCategorizedStyle("ef", StyleKind.NONE, EnumSet.of(StyleCategory.FOOTNOTE, StyleCategory.INLINE));
    // "ef" and "ex" reuse FOOTNOTE and CROSS_REF, so category tests treat them exactly like "f"
    // and "x".
    addCategorizedStyle("ex", StyleKind.NONE, EnumSet.of(StyleCategory.CROSS_REF, StyleCategory.INLINE));

    // GLOSSARY WORDS
    addCategorizedStyle("w", StyleKind.NONE, EnumSet.of(StyleCategory.GLOSSARY, StyleCategory.INLINE));

    // ILLUSTRATIONS
    addCategorizedStyle("fig", StyleKind.NONE, EnumSet.of(StyleCategory.ILLUSTRATION, StyleCategory.INLINE));

    // SPECIAL TEXT
    addCategorizedStyle("add", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    // Special-text markers are CHARACTER_STYLE with INLINE, so kind and category agree and
    // isInline is true either way.
    addCategorizedStyle("bk", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("dc", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("k", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("nd", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("ord", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("pn", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("qt", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("sig", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("sls", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("tl", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("wj", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("qs", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));
    addCategorizedStyle("vp", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.SPECIAL_TEXT, StyleCategory.INLINE));

    // CHARACTER STYLE
    addCategorizedStyle("em", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    // Styling markers use CHARACTER_STYLING, the same category as "va" above, so a
    // CHARACTER_STYLING test also matches "va".
    addCategorizedStyle("bd", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    addCategorizedStyle("it", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    addCategorizedStyle("bdit", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    addCategorizedStyle("no", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    addCategorizedStyle("sc", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));
    addCategorizedStyle("ul", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.CHARACTER_STYLING, StyleCategory.INLINE));

    // TABLES
    // Paragraph markers
    addCategorizedStyle("tr", StyleKind.NONE, EnumSet.of(StyleCategory.TABLE));
    // Cell markers are CHARACTER_STYLE and INLINE, while the row marker "tr" before them is
    // StyleKind.NONE with TABLE only; a TABLE test matches rows and cells alike, and isInline
    // separates them: true for "tc1", false for "tr".
    addCategorizedStyle("th1", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("th2", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("th3", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("th4", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("thr1", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("thr2", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("thr3", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("thr4", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tc1", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tc2", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tc3", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tc4", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tcr1", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tcr2", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tcr3", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));
    addCategorizedStyle("tcr4", StyleKind.CHARACTER_STYLE, EnumSet.of(StyleCategory.TABLE, StyleCategory.INLINE));

    // The entries from here through the "zuli" markers use HORIZONTAL_LINE, INVISIBLE and
    // LIST_ITEM, which no earlier entry uses, except "zbr", which has only INLINE.
    addCategorizedStyle("zhr", StyleKind.NONE, EnumSet.of(StyleCategory.HORIZONTAL_LINE));
    // With INLINE as its sole category, hasCategory finds nothing else for "zbr"; isInline is true
    // and the kind NONE is ignored.
    addCategorizedStyle("zbr", StyleKind.NONE, EnumSet.of(StyleCategory.INLINE));
    addCategorizedStyle("zs", StyleKind.NONE, EnumSet.of(StyleCategory.INVISIBLE));
    addCategorizedStyle("zoli1", StyleKind.NONE, EnumSet.of(StyleCategory.LIST_ITEM));
    addCategorizedStyle("zoli2", StyleKind.NONE, EnumSet.of(StyleCategory.LIST_ITEM));
    addCategorizedStyle("zoli3", StyleKind.NONE, EnumSet.of(StyleCategory.LIST_ITEM));
    addCategorizedStyle("zuli1", StyleKind.NONE, EnumSet.of(StyleCategory.LIST_ITEM));
    addCategorizedStyle("zuli2", StyleKind.NONE, EnumSet.of(StyleCategory.LIST_ITEM));
    addCategorizedStyle("zuli3", StyleKind.NONE, EnumSet.of(StyleCategory.LIST_ITEM));

    // "page" is both in this STORY group and one of the three markers isStructural accepts; that
    // method does not read the map, so changing this entry does not change isStructural("page").
    addCategorizedStyle("page", StyleKind.NONE, EnumSet.of(StyleCategory.STORY));
    addCategorizedStyle("img", StyleKind.NONE, EnumSet.of(StyleCategory.STORY));
    addCategorizedStyle("imgms", StyleKind.NONE, EnumSet.of(StyleCategory.STORY));
    addCategorizedStyle("imgme", StyleKind.NONE, EnumSet.of(StyleCategory.STORY));
  }

  /**
   * Looks the marker up and tests membership; an unknown or null marker finds no style and so
   * yields false. Example: hasCategory("f", INLINE) is true, hasCategory("f", PARAGRAPH) is false,
   * hasCategory("zz", INLINE) is false.
   */
  public boolean hasCategory(String marker, StyleCategory category) {
    EnumSet<StyleCategory> categories = categoriesFor(marker);
    return categories != null && categories.contains(category);
  }

  /**
   * An unknown marker, or one added via addStyle without categories, gives a new empty set. A
   * known one gives the style's stored set itself, so adding to or removing from the result
   * changes that marker's categories in the map; copy it with EnumSet.copyOf before editing.
   */
  public EnumSet<StyleCategory> categoriesFor(String marker) {
    return MarkerStyle.categoriesOf(get(marker));
  }
}
