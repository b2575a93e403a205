/*
 * Under Robolectric, checks that the application object holds the project loaded at start. Its
 * collection, books, features, styles, audio and contents must read as expected. A second test
 * checks that loadProject swaps in a different project, with its own collections, layout mode and
 * features.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.html.PaneLayout;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app definition loads as the app loads it at start */
@RunWith(RobolectricTestRunner.class)
public class AppDefinitionTest {
    @Test
    public void shippedAppDefinitionLoadsAtStart() {
        // The project comes from the running application object, not from a separate load.
        Project project = ((ScriptureApp) RuntimeEnvironment.getApplication()).getProject();
        // The definition loaded at start has exactly one collection.
        assertEquals(1, project.getProjects().size());
        Project2 collection = project.getProject("C01");
        assertEquals("World English Bible", collection.getNames().getDefault());
        Document ruth = collection.getBooks().get(0);
        assertEquals("RUT", ruth.getBookId());
        assertEquals("Ruth", ruth.getName());
        assertEquals("Ru", ruth.getAbbreviation());
        assertEquals(3, ruth.getPageCount());
        assertEquals("Jonah", collection.getBooks().get(1).getName());
        assertTrue(project.getRootConfig().hasFeature("show-verse-selector"));
        assertFalse(project.getRootConfig().hasFeature("audio-goto-next-book"));
        // The body font size is read from the marker styles. The colour is read from the app's own
        // stylesheet, not the books' stylesheet.
        assertEquals("20px", project.getRootConfig().getMarkerValue("body", "font-size"));
        assertEquals("#202020", project.getRootConfig().getStylesheet().getColor("TextColor", "Normal"));
        // The first audio chapter of Ruth is number 1, with its own audio file and a separate
        // timing file.
        AudioChapter audio = ruth.getSongs().get(0);
        assertEquals(1, audio.getNumber());
        assertEquals("RUT_001.ogg", audio.getAudioFile().getPrimaryPath());
        assertEquals("RUT_001.txt", audio.getTimingFilename());
        assertEquals("contents.xml", project.getContents().getName());
    }

    @Test
    public void anotherAppDefinitionReplacesTheProject() {
        ScriptureApp app = (ScriptureApp) RuntimeEnvironment.getApplication();
        // After loadProject, getProject returns the new project, which has two collections.
        app.loadProject("tests/two-collections.xml");
        Project project = app.getProject();
        assertEquals(2, project.getProjects().size());
        assertEquals("Ruth (KJV)", project.getProject("C02").getBooks().get(0).getName());
        assertEquals("tests/RUT-KJV.SFM", project.getProject("C02").getBooks().get(0).getFilename());
        // The layout mode and the features now come from this definition, not from the one loaded
        // at start.
        assertEquals(PaneLayout.TWO_PANE, project.getRootConfig().getLayouts().getMode());
        assertTrue(project.getRootConfig().hasFeature("hide-empty-chapters"));
        // In this definition C01's first book has no audio, whereas in the definition loaded at
        // start it has some.
        assertTrue(project.getProject("C01").getBooks().get(0).getSongs().isEmpty());
    }
}
