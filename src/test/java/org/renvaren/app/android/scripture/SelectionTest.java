/*
 * Drives the reader screen through Robolectric to check verse selection: highlighting, bookmarking
 * and copying verses, and that highlights and bookmarks are still there after the app starts
 * again. Each step string goes through RunApp.perform. The controller it returns replaces the
 * field, and the main looper is idled so posted work runs before the next check. start() tears
 * down the running activity and reloads the project before building a new one, so checks on the
 * page it returns see what was kept, not what is still held in memory.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    private ActivityController<ProjectActivity> controller;

    private View screen() {
        return controller.get().getWindow().getDecorView();
    }

    /**
     * Steps are separated by ';' and each is 'kind:argument', split with limit 2 so an argument
     * may itself hold ':'. Every step must contain ':', because index 1 of the split is read
     * unconditionally.
     */
    private void perform(String steps) {
        for (String step : steps.split(";")) {
            // The controller returned by RunApp.perform is stored back, so later steps and
            // screen() act on it.
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.split(":", 2)[1]);
            ShadowLooper.idleMainLooper();
        }
    }

    // The app starts anew (its project is read again, as in a new process) and returns the page in sight
    private String start() {
        // On the first call there is no activity to tear down and no reload.
        if (controller != null) {
            controller.pause().stop().destroy();
            ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject(ScriptureApp.APP_DEFINITION_FILE);
        }
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Only the first shown page is returned, and the callers search its HTML for saved markup.
        return RunApp.shownPages(screen()).get(0);
    }

    @Test
    public void highlightAndBookmarkAreKeptAndCopyGivesTextAndReference() {
        start();
        // Selects verse 3, opens the highlight colours and picks colour 2. The open page is
        // changed by JavaScript rather than reloaded, which is why the next check reads the last
        // evaluated script.
        perform("link:SELECT-v3;button:border_color;button:2");
        assertEquals("highlightElements('v3', 2);",
                shadowOf(RunApp.shownWebViews(screen()).get(0)).getLastEvaluatedJavascript());
        // After a restart the highlight is part of the generated HTML. Colour 0 then takes it away
        // again, leaving the plain verse class.
        assertTrue(start().contains("<div class=\"verse hlp2\" id=\"v3\">"));
        perform("link:SELECT-v3;button:border_color;button:0");
        assertTrue(start().contains("<div class=\"verse\" id=\"v3\">"));

        perform("link:SELECT-v3;button:bookmark");
        // The first bookmark gets the id B-0 and is placed inside verse 3's div.
        assertTrue(start().contains("id=\"v3\"><a href=\"B-0\" id=\"B-0\"><img class=\"annotation-bookmark\""));

        perform("link:SELECT-v3;button:copy");
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the reference on its own line, then the verse number and its text.
        assertEquals("Ruth 1:3\n3 Elimelech, Naomi’s husband, died; and she was left with her two sons.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        perform("link:SELECT-v3;link:SELECT-v1;button:copy");
        // Selecting v3 and then v1 still gives the reference 1:1,3, so verses are listed in
        // ascending order, not in the order they were selected.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Ruth 1:1,3\n1 In the days"));
        // no verse selected: the text-select bar is gone
        perform("link:SELECT-v1;link:DESELECT-v1");
        assertNull(RunApp.findButton(screen(), "copy"));
    }
}
