/*
 * Checks the story pages of tests/story.xml. Each page shows exactly one TransitionImageView, the
 * part of the picture it shows moves over time, and a swipe brings the next page's picture. The
 * shown part is compared in picture pixels with a total tolerance of 1, and pictures are told
 * apart by the colour of their top-left pixel. A second test runs in landscape and checks that the
 * picture ends within its parent.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.android.common.components.TransitionImageView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    @Test
    public void pagesShowTheirPicturesMovingAsImageMotionSays() {
        ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject("tests/story.xml");
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ImageView picture = shownPicture(controller.get().getWindow().getDecorView());
        assertEquals(0xFFC80000, pixel(picture));     // story-1.png, 80x60
        assertTrue(RunApp.toText(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0))
                .endsWith("1 A farmer went out to sow his seed."));    // the book's text was read, though its pages were made before
        // image-motion of page 1: start "0 0 0.5 0.5", end "0.25 0.25 0.5 0.5" (parts of the picture's width and
        // height; the height shown follows the view's shape)
        float aspect = (float) picture.getHeight() / picture.getWidth();
        assertPart(new RectF(0, 0, 40, 40 * aspect), RunApp.shownPart(picture));
        ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);     // it moves for as long as the page's audio lasts
        // The end rectangle starts at 0.25 of the picture: 0.25 × 80 = 20 for left and 0.25 × 60 =
        // 15 for top, with the same 40-pixel width and aspect-based height as before.
        assertPart(new RectF(20, 15, 60, 15 + 40 * aspect), RunApp.shownPart(picture));

        controller = RunApp.perform(controller, "swipe", "next");
        ShadowLooper.idleMainLooper();
        // Page 2's picture is recognised by its top-left colour, which differs from page 1's.
        assertEquals(0xFF0000C8, pixel(shownPicture(controller.get().getWindow().getDecorView())));
    }

    @Test
    public void inLandscapeThePictureFitsBelowTheActionBar() {
        // The qualifier is set before the project is loaded and the activity is built, so the
        // activity is created in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject("tests/story.xml");
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ImageView picture = shownPicture(controller.get().getWindow().getDecorView());
        // The picture's bottom, in its parent's coordinates, must not pass the parent's height.
        // The message shows both numbers.
        assertTrue(picture.getBottom() + " > " + ((View) picture.getParent()).getHeight(),
                picture.getBottom() <= ((View) picture.getParent()).getHeight());
    }

    /**
     * Fails unless exactly one picture is shown and its class is exactly TransitionImageView. The
     * classes are compared with equals, so a subclass would fail.
     */
    private static ImageView shownPicture(View screen) {
        List<ImageView> pictures = RunApp.shownPictures(screen);
        assertEquals(1, pictures.size());
        assertEquals(TransitionImageView.class, pictures.get(0).getClass());
        return pictures.get(0);
    }

    private static int pixel(ImageView picture) {
        // Requires a BitmapDrawable; any other drawable type throws ClassCastException.
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Adds the absolute differences of all four edges and requires the sum to be within 1 of 0.
     * The tolerance is shared across the edges, not 1 per edge: left off by 0.6 and bottom off by
     * 0.5 already fails.
     */
    private static void assertPart(RectF expected, RectF part) {
        assertEquals(expected.toShortString() + " " + part.toShortString(), 0, Math.abs(expected.left - part.left)
                + Math.abs(expected.top - part.top) + Math.abs(expected.right - part.right) + Math.abs(expected.bottom - part.bottom), 1f);
    }
}
