package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Two collections side by side (layout "two"), kept in step, from the app's start */
@RunWith(RobolectricTestRunner.class)
public class TwoPaneTest {
    private ActivityController<ProjectActivity> controller;

    // does the steps as RunApp does and returns the texts of the pages in sight, one a pane
    private List<String> panes(String steps) {
        // An empty string would split into one empty step with no argument, so "" does no step and
        // only reads the panes.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            // Each step needs a colon, or the [1] fails.
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.split(":", 2)[1]);
            ShadowLooper.idleMainLooper();
        }
        List<String> pages = RunApp.shownPages(controller.get().getWindow().getDecorView());
        // The list from shownPages is changed in place, from markup to text.
        pages.replaceAll(RunApp::toText);
        return pages;
    }

    @Test
    public void bothPanesShowTheSameChapterEachInItsCollection() {
        ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject("tests/two-collections.xml");
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        List<String> panes = panes("");
        assertTrue(panes.get(0).startsWith("Ruth 1 Naomi and Ruth 1 In the days when the judges judged"));
        assertTrue(panes.get(1).startsWith("Ruth 1 1 Now it came to pass in the days when the judges ruled"));
        // moving one pane to chapter 2 moves the other, either way round
        panes = panes("swipe:next");
        assertTrue(panes.get(0).startsWith("2 Ruth gleans") && panes.get(1).startsWith("2 1 And Naomi had a kinsman"));
        panes = panes("swipe:previous2");
        assertTrue(panes.get(0).startsWith("Ruth 1 Naomi") && panes.get(1).startsWith("Ruth 1 1 Now it came"));
        // a book the second collection lacks leaves its pane empty and locked
        panes = panes("menu:0;tap:Jon;swipe:next2");
        // The locked empty pane gives no page, so only one text is left.
        assertEquals(1, panes.size());
        assertTrue(panes.get(0).startsWith("1 Jonah flees from the LORD"));
    }
}
