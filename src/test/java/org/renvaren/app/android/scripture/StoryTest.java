package org.renvaren.app.android.scripture;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    @Test
    public void debug() {
        ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject("tests/story.xml");
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        for (WebView w : RunApp.shownWebViews(controller.get().getWindow().getDecorView())) {
            System.out.println("HTML: " + shadowOf(w).getLastLoadDataWithBaseURL().data);
        }
        ImageView image = RunApp.find(controller.get().getWindow().getDecorView(), ImageView.class);
        System.out.println("IMAGE: " + image + " " + (image != null ? image.getDrawable() + " " + image.getWidth() + "x" + image.getHeight() : ""));
    }
}
