/*
 * Starts the launcher activity under Robolectric and checks that exactly one page is shown. The
 * text of that page must contain verse 1 of the first chapter, number included.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherActivityShowsTheFirstChapter() {
        ProjectActivity activity = Robolectric.setupActivity(ProjectActivity.class);
        // Runs the queued main-looper tasks so the page is built before it is read.
        ShadowLooper.idleMainLooper();
        List<String> pages = RunApp.shownPages(activity.getWindow().getDecorView());
        assertEquals(1, pages.size());
        assertTrue(RunApp.toText(pages.get(0)).contains("1 In the days when the judges judged"));
    }
}
