/*
 * Drives the app's contents screens with RunApp's user steps and checks the text of the pages in
 * sight after each step. Each test first starts the launcher activity, after loading a test app
 * definition if one is given. It then runs "action:arg" steps through shown, which idles the main
 * looper after each step so that posted work runs before the screen is read. The controller field
 * is shared by both methods because perform may hand back a new controller, so every step
 * reassigns it.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
    private ActivityController<ProjectActivity> controller;

    /**
     * With no steps, shown only reads the screen. A step such as "link:I-0" becomes action "link"
     * and argument "I-0", and a step without a colon such as "back" gets an empty argument.
     */
    private String shown(String... steps) {
        for (String step : steps) {
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
            ShadowLooper.idleMainLooper();
        }
        Activity activity = controller.get();
        // The text of every page in sight is joined with spaces, so the assertions use endsWith or
        // contains to check the last or any part.
        return RunApp.toText(String.join(" ", RunApp.shownPages(activity.getWindow().getDecorView())));
    }

    private void start(String appDefinition) {
        // Null keeps the definition already loaded; any other value is loaded before the activity
        // is built, so the activity starts with it.
        if (appDefinition != null) {
            ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject(appDefinition);
        }
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    // the sample opens on the reader; back leads to its contents
    @Test
    public void contentsScreensOpenEachOtherAndTheReader() {
        start(null);
        assertTrue(shown("back").endsWith("Ruth Naomi and Ruth Jonah Jonah 1:1"));
        assertTrue(shown("link:I-0").endsWith("Ruth gleans in the field Ruth 2:1"));
        assertTrue(shown("back").endsWith("Ruth Naomi and Ruth Jonah Jonah 1:1"));
        assertTrue(shown("link:I-1").contains("1 Now Yahweh’s word came to Jonah"));
    }

    // a screen opened from another, then a reference: back returns through the screens opened
    @Test
    public void backFromTheReaderReturnsToTheScreenItWasOpenedFrom() {
        start("tests/contents.xml");
        assertTrue(shown().endsWith("Stories The story of Jonah A prophet runs away A new home Ruth 3:1 Coming soon"));
        assertTrue(shown("link:I-2").endsWith("Coming soon"));     // a link of a kind the app doesn't know
        // I-0 is tapped on the stories screen and again on the screen it opens, so the two back
        // steps that follow retrace both screens.
        assertTrue(shown("link:I-0", "link:I-0").contains("1 Then Jonah prayed to Yahweh"));
        assertEquals("Contents - Jonah In the fish Jonah 2:1", shown("back"));
        assertTrue(shown("back").startsWith("Contents - Stories"));
    }
}
