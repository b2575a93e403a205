package org.renvaren.app.android.scripture;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app's launcher activity as Android does and prints what the screen shows (README: start the app). */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() {
        ProjectActivity activity = Robolectric.setupActivity(ProjectActivity.class);
        ShadowLooper.idleMainLooper();
        Project project = ((ScriptureApp) RuntimeEnvironment.getApplication()).getProject();
        System.out.println("Collection: " + project.getCollection(project.getCurrentBook()).getNames().getDefault());
        System.out.println("Book: " + project.getCurrentBook().getLanguage());
        Verse chapter = project.getCurrentChapter();
        System.out.println("Chapter: " + (chapter == null || chapter.isFlagged() ? "introduction" : chapter.getVerseString()));
        for (String html : shownPages(activity.getWindow().getDecorView())) {
            System.out.println("Page: " + html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "")
                    .replaceAll("<[^>]+>|&nbsp;", " ").replaceAll("\\s+", " ").trim());
        }
    }

    /** The HTML handed to each WebView in sight on the screen (the WebView's holder is what gets laid out) */
    public static List<String> shownPages(View view) {
        List<String> pages = new ArrayList<>();
        if (view instanceof WebView && ((View) view.getParent()).getGlobalVisibleRect(new Rect())
                && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            pages.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pages.addAll(shownPages(((ViewGroup) view).getChildAt(i)));
            }
        }
        return pages;
    }
}
