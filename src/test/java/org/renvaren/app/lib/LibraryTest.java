/*
 * Plain JUnit tests, without Robolectric, of library classes: reference parsing, reading gzipped
 * and encrypted text, preference values, escaping of link targets, sorting and rendering
 * annotations, style and key lookups, book chapter counts, verse content, and regex replacement
 * rules. Each test builds its objects directly and checks them through their public methods. The
 * tests share no state.
 */
package org.renvaren.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.renvaren.app.lib.annotation.Annotation;
import org.renvaren.app.lib.annotation.AnnotationHtmlWriter;
import org.renvaren.app.lib.annotation.AnnotationList;
import org.renvaren.app.lib.annotation.AnnotationSortOrder;
import org.renvaren.app.lib.annotation.AnnotationType;
import org.renvaren.app.lib.common.AbstractTextLoader;
import org.renvaren.app.lib.common.crypto.Cipher;
import org.renvaren.app.lib.common.html.HtmlBuilder;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.RegexReplacementList;
import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.common.settings.StyleEntryList;
import org.renvaren.app.lib.document.BookInfo;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.layout.LayoutCollectionType;
import org.renvaren.app.lib.layout.ScreenKey;

public class LibraryTest {
    @Test
    public void referenceWithCollectionPrefixAndVerseRange() {
        // The part before '|' is the prefix, then come book, chapter and a verse range start-end.
        VerseRef ref = new VerseRef("C01|JHN.3.16-18");
        assertEquals("C01", ref.getPrefix());
        assertEquals("JHN", ref.getBook());
        assertEquals(3, ref.getChapter());
        assertEquals(16, ref.getVerseStart());
        assertEquals(18, ref.getVerseEnd());

        // A bare book code gives a null prefix and chapter 0.
        VerseRef bookOnly = new VerseRef("RUT");
        assertNull(bookOnly.getPrefix());
        assertEquals(0, bookOnly.getChapter());
    }

    @Test
    public void encryptedCompressedAssetReadsBack() throws Exception {
        // The text is gzipped and then encrypted, so readCompressedText has to undo both to give
        // back the same string.
        String text = "\\id RUT\n\\c 1\n\\v 1 In the days when the judges judged…\n".repeat(100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] data = out.toByteArray();
        // encrypt is given the array and its full length, and data is then read back as passed to
        // it.
        Cipher.encrypt(data, data.length);
        assertEquals(text, AbstractTextLoader.readCompressedText(new ByteArrayInputStream(data)));
        // A path whose last part has no dot counts as having no extension, even with a folder in
        // front.
        assertTrue(AbstractTextLoader.hasNoExtension("books/RUT"));
        assertFalse(AbstractTextLoader.hasNoExtension("RUT.SFM"));
    }

    @Test
    public void preferenceFlagsAndRemoval() {
        PreferenceMap prefs = new PreferenceMap();
        // A String 'true', a boolean false and an int 40 are all accepted. getBoolean reads the
        // string as true and gives false for a key that was never put.
        prefs.put("show-verse-selector", "true");
        prefs.put("audio-auto-download", false);
        prefs.put("size-portrait", 40);
        assertTrue(prefs.getBoolean("show-verse-selector"));
        assertFalse(prefs.getBoolean("audio-auto-download"));
        assertFalse(prefs.getBoolean("missing"));
        assertEquals(40, prefs.getInt("size-portrait"));
        // Removal goes through the entry that find returns, not through the key; containsKey then
        // reports the key gone.
        prefs.remove(prefs.find("show-verse-selector"));
        assertFalse(prefs.containsKey("show-verse-selector"));
    }

    @Test
    public void markdownLinkTargetsStayInsideTheirAttribute() {
        // The anonymous subclass adds a method that calls convertLinks, so the test can reach it.
        var builder = new HtmlBuilder() {
            String links(String text) {
                return convertLinks(text);
            }
        };
        // The quote in the target becomes &quot;, so the onmouseover text stays inside href
        // instead of becoming an attribute. A JavaScript: target, even in mixed case, becomes '#'.
        assertEquals("<a href=\"a&quot; onmouseover=&quot;x\">see</a>", builder.links("[see](a\" onmouseover=\"x)"));
        assertEquals("<a href=\"#\">see</a>", builder.links("[see](JavaScript:void 0)"));
    }

    @Test
    public void annotationsSortByReferenceThoseWithoutOneLast() {
        Project project = new Project();
        project.getOrAddBookCollection("C01").addBook("RUT");
        Annotation noLocation = new Annotation(AnnotationType.NOTE);
        AnnotationList notes = new AnnotationList();
        // Only the null reference uses noLocation, so after sorting it can be found by identity.
        for (String ref : new String[] {"C01|RUT.2.1", null, "C01|RUT.1.3"}) {
            Annotation note = (ref != null ? new Annotation(AnnotationType.NOTE) : noLocation);
            note.setLocation(ref != null ? new VerseRef(ref) : null);
            notes.add(note);
        }
        AnnotationHtmlWriter writer = new AnnotationHtmlWriter(project);
        // The input order is 2:1, none, 1:3. Sorting by reference puts 1:3 first and the note with
        // no location last.
        writer.sortAnnotations(notes, AnnotationSortOrder.REFERENCE);
        assertEquals(1, notes.get(0).getLocation().getOriginalChapter());
        assertEquals(noLocation, notes.get(2));

        // the list's menus in the interface language
        project.getRootConfig().getTranslations().getOrAddLanguage("en").putText("Annotation_Menu_View", "View");
        assertTrue(writer.renderAnnotations(notes).contains("<a href=\"I-0\">View</a>"));
    }

    @Test
    public void lookupsBySelectorLabelScreenAndBook() {
        StyleEntryList styles = new StyleEntryList();
        styles.addEntry("p").setLabel("Paragraph");
        // Selector lookup ignores case ('P' finds 'p') and does not match labels. Label lookup
        // also ignores case.
        assertTrue(styles.hasSelector("P"));
        assertFalse(styles.hasSelector("Paragraph"));
        assertTrue(styles.hasLabel("paragraph"));

        // Two ScreenKeys built from the same values must be equal and hash alike for the HashSet
        // to find one by the other.
        HashSet<ScreenKey> keys = new HashSet<>(List.of(new ScreenKey(LayoutCollectionType.MAIN, "C01")));
        assertTrue(keys.contains(new ScreenKey(LayoutCollectionType.MAIN, "C01")));

        assertEquals(12, BookInfo.getChapterCount("ECC"));
        assertEquals(24, BookInfo.getChapterCount("2SA"));
        assertNull(new ResourceSpec().getBookCode());      // no audio path: no FCBH book code
    }

    @Test
    public void verseHasContentOnceItsTextIsAdded() {
        Verse verse = new Verse(1, 1);
        // A verse built only from its numbers has no content until its v marker fields are added
        // with text.
        assertFalse(verse.hasContent());
        verse.addMarkerFields("v", "1", "In the days when the judges judged");
        assertTrue(verse.hasContent());
    }

    @Test
    public void disabledRuleListChangesNoText() {
        RegexReplacementList rules = new RegexReplacementList();
        // The pattern captures two words. The replacement refers to the groups as \2 \1 and swaps
        // them.
        rules.addRule("swap").setPattern("(\\w+) (\\w+)");
        rules.get(0).setReplacement("\\2 \\1");
        assertEquals("judged judges", rules.applyAll("judges judged"));
        // Once the list is disabled, applyAll gives the input back unchanged.
        rules.setEnabled(false);
        assertEquals("judges judged", rules.applyAll("judges judged"));
    }
}
