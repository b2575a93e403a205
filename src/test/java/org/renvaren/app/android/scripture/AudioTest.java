/*
 * Drives the activity through RunApp steps, using Robolectric's fake media player, and checks how
 * playback moves the highlight and the current chapter. Each step is followed by idling the main
 * looper, so queued UI work runs before the next step or assertion.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Reassigned after each step, because RunApp.perform returns the controller to use next.
     */
    private ActivityController<ProjectActivity> controller;

    @Test
    public void playingHighlightsThePhraseHeardThenMovesOnToChapter2() {
        // Every media source reports 9000 ms. The waits below add up to 800 + 1700 + 7000 = 9500
        // ms, which is past the end of chapter 1.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));    // RUT_001.ogg
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        RunApp.perform(controller, "menu", "Audio");
        ShadowLooper.idleMainLooper();
        RunApp.perform(controller, "button", "play_");
        ShadowLooper.idleMainLooper();
        WebView page = RunApp.shownWebViews(controller.get().getWindow().getDecorView()).get(0);
        RunApp.perform(controller, "wait", "800");
        assertEquals("s1", RunApp.highlighted(page));     // RUT_001.txt: the heading until 1.3 s, then verse 1
        RunApp.perform(controller, "wait", "1700");
        assertEquals("v1", RunApp.highlighted(page));
        RunApp.perform(controller, "wait", "7000");
        ScriptureApp app = (ScriptureApp) RuntimeEnvironment.getApplication();
        // After 9500 ms the current chapter is 2, and the player reports NO_AUDIO there.
        assertEquals(2, app.getProject().getCurrentChapter().getVerse());
        assertEquals(PlaybackState.NO_AUDIO, app.getAudioController().getPlayState());
    }

    @Test
    public void eachChapterPlaysItsOwnAudioFromItsStart() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
        ScriptureApp app = (ScriptureApp) RuntimeEnvironment.getApplication();
        app.loadProject("tests/navigation.xml");      // Ruth 2 and 3 have audio without timings, Ruth 1 has none
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Swipes to Ruth 2, opens audio and presses previous, which lands back on Ruth 1, where
        // there is no audio.
        perform("swipe:next;menu:Audio;button:ic_action_playback_prev_dark");
        assertEquals(1, app.getProject().getCurrentChapter().getVerse());
        assertEquals(PlaybackState.NO_AUDIO, app.getAudioController().getPlayState());
        perform("swipe:next");      // back on a chapter with audio, its bar shows again
        assertEquals(PlaybackState.PAUSED, app.getAudioController().getPlayState());
        // paused halfway through Ruth 2, Ruth 3 starts at its beginning
        perform("button:play_;wait:4500;button:pause;swipe:next;button:play_;wait:100");
        assertEquals(3, app.getProject().getCurrentChapter().getVerse());
        // Less than 1000 ms after 100 ms of play shows that Ruth 3 started near its beginning, not
        // at the 4500 ms point where Ruth 2 was paused.
        assertTrue(app.getAudioController().getMediaPlayer().getCurrentPosition() < 1000);
    }

    private void perform(String steps) {
        for (String step : steps.split(";")) {
            // Each step has the form "action:argument", for example "wait:4500". The controller
            // returned by RunApp.perform replaces the current one.
            controller = RunApp.perform(controller, step.split(":")[0], step.split(":")[1]);
            ShadowLooper.idleMainLooper();
        }
    }
}
