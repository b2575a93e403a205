/*
 * Checks the reader page's note links. A footnote link opens a popup with the note's text, and a
 * cross reference lists a reference link. Tapping that link shows the referenced chapter, and the
 * page's last script names the verse. Links are tapped through the WebView client as RunApp does,
 * and the looper is idled after each tap so that a popup or dialog is showing before it is read.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FootnoteTest {
    /**
     * The text of the first page in the latest popup or dialog still showing; get(0) fails if
     * nothing is showing.
     */
    private static String popupText() {
        return RunApp.toText(RunApp.shownPages(RunApp.popupOrDialogView()).get(0));
    }

    @Test
    public void footnoteShowsItsTextAndCrossReferenceOpensItsVerse() {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The controller returned by perform is not kept, since a link step hands back the same
        // one.
        RunApp.perform(controller, "link", "F-0");
        ShadowLooper.idleMainLooper();
        assertEquals("1:1 Bethlehem means “house of bread”.", popupText());

        // Cancelling the dialog leaves no popup showing, so the next link goes to the reader's own
        // page.
        ShadowDialog.getLatestDialog().cancel();    // a tap outside the note
        ShadowLooper.idleMainLooper();
        RunApp.perform(controller, "link", "X-0");
        ShadowLooper.idleMainLooper();
        assertTrue(RunApp.shownPages(RunApp.popupOrDialogView()).get(0).contains("<a href=\"R-0\">Ruth 2:1</a>"));
        // The cross-reference dialog is still showing, so R-0 is tapped in its page.
        RunApp.perform(controller, "link", "R-0");
        ShadowLooper.idleMainLooper();
        View screen = controller.get().getWindow().getDecorView();
        assertTrue(RunApp.toText(RunApp.shownPages(screen).get(0)).contains("1 Naomi had a relative of her husband’s"));
        WebView page = RunApp.shownWebViews(screen).get(0);
        // The page's last evaluated script must name the element 'v1', and that script is the
        // assertion message.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("('v1')"));
    }
}
