/*
 * Checks that a verse changed in the USFM editor shows in the reader and is kept across a restart.
 * The test opens the editor from the menu, replaces a phrase and leaves with back, then reads the
 * first page in sight. It then loads the app definition file again, as a new process would,
 * restarts the activity and expects the same edited text.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Test
    public void editedVerseShowsAndIsKept() {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // "edit" replaces each occurrence of the old phrase in the editor's text with the new one.
        for (String step : new String[] {"menu:Edit", "edit:there was a famine=the land had no bread", "back"}) {
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
            ShadowLooper.idleMainLooper();
        }
        // get(0) reads only the first page in sight, which holds Ruth 1.
        String page = RunApp.toText(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0));
        assertTrue(page, page.startsWith("Ruth 1 Naomi and Ruth 1 In the days when the judges judged, the land had no bread"));

        // a new process reads the app definition again, and the book from the saved copy
        ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject(ScriptureApp.APP_DEFINITION_FILE);
        // "restart" pauses, stops and destroys the activity and builds a new one, so the
        // controller it returns must replace the old one.
        controller = RunApp.perform(controller, "restart", "");
        ShadowLooper.idleMainLooper();
        page = RunApp.toText(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0));
        // The page text is the assertion message, so a failure shows what was in sight.
        assertTrue(page, page.startsWith("Ruth 1 Naomi and Ruth 1 In the days when the judges judged, the land had no bread"));
    }
}
