/*
 * Imports a two-chapter book from USFM lines into a new project and checks the HTML that
 * ShareTextBuilder makes for chapter 2. The section heading must come before verses 1 and 2, and
 * the footnote and cross-reference must become F- and X- links numbered from 0. The page must also
 * carry its selection script, and the chapter's notes must hold the footnote and cross-reference
 * texts.
 */
package org.renvaren.app.lib.scripture.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Document2;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.usfm.convert.UsfmConverter;

public class ShareTextBuilderTest {
    @Test
    public void chapterPageHoldsVersesHeadingAndNoteLinks() {
        Project project = new Project();
        Project2 collection = project.getOrAddBookCollection("C01");
        Document book = collection.addBook("JON");
        // imported as ScriptureComponents.loadBook does it
        new UsfmConverter(project.getRootConfig().getStyleMap()).importBook(Arrays.asList(
                "\\id JON", "\\mt1 Jonah", "\\c 1", "\\p", "\\v 1 Yahweh spoke to Jonah.",
                "\\c 2", "\\s1 Jonah's prayer", "\\p",
                "\\v 1 Jonah prayed\\f + \\fr 2:1 \\ft from the fish\\f* to Yahweh.",
                "\\v 2 He said\\x - \\xo 2:2 \\xt Ps 120:1\\x* I called."), book);

        // Chapter 2 holds the heading, the footnote and the cross-reference.
        Verse chapter = book.getPage(2);
        String html = new ShareTextBuilder(project).build(collection, book, chapter);

        int heading = html.indexOf("<div class=\"s\" id=\"s1\">Jonah's prayer</div>");
        int verse1 = html.indexOf("<div class=\"verse\" id=\"v1\"><span class=\"v\">1</span>");
        int verse2 = html.indexOf("<div class=\"verse\" id=\"v2\"><span class=\"v\">2</span>");
        // indexOf gives -1 when a piece is missing. heading >= 0 together with the strict order
        // makes all three present and in order, and the html is the failure message.
        assertTrue(html, heading >= 0 && heading < verse1 && verse1 < verse2);
        assertTrue(html, html.contains("Jonah prayed<a href=\"F-0\"><span class=\"footnote\">*</span></a> to Yahweh."));
        assertTrue(html, html.contains("<a href=\"X-0\">"));
        assertTrue(html, html.contains("function selectElements(id)"));

        Document2 notes = chapter.getNotes();
        // The footnote title keeps its fr and ft parts as spans. The cross-reference is found
        // among the alt entries, not the plain ones.
        assertEquals("<span class=\"fr\">2:1 </span><span class=\"ft\">from the fish</span>", notes.getEntry(0).getTitle());
        assertTrue(notes.getAltEntry(0).getTitle().contains("Ps 120:1"));
    }
}
