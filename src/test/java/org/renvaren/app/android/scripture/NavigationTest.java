package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Moving between chapters and books from the app's start: the selectors and a swipe */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private ActivityController<ProjectActivity> controller;

    // does the steps ("action:arg;...") as RunApp does and returns the text of the page in sight
    private String page(String steps) {
        for (String step : steps.split(";")) {
            // Each step needs a colon, or indexing [1] throws.
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.split(":", 2)[1]);
            ShadowLooper.idleMainLooper();
        }
        return RunApp.toText(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0));
    }

    @Test
    public void selectorsAndSwipeShowTheChosenChapter() {
        // menu:1 is the chapter selector and menu:0 the book selector, by their place in the
        // action bar.
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // the chapter selector's chapter 2 opens its verse tab; a verse there shows chapter 2
        assertTrue(page("menu:1;tap:2;tap:1").startsWith("2 Ruth gleans in the field of Boaz"));
        // A swipe from chapter 2 shows chapter 3.
        assertTrue(page("swipe:next").startsWith("3 1 Naomi her mother-in-law"));
        // the verse tab opened at once is the current chapter's
        assertTrue(page("menu:1;tap:Verses;tap:2").startsWith("3 1 Naomi her mother-in-law"));
        // The verse tap keeps the current chapter at 3.
        assertEquals("3", ((ScriptureApp) controller.get().getApplication()).getProject().getCurrentChapter().getVerseString());
        // the book selector's second book shows its first chapter
        assertTrue(page("menu:0;tap:Jon").startsWith("1 Jonah flees from the LORD"));
    }
}
