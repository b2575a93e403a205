package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;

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
    @Test
    public void playingHighlightsThePhraseHeardThenMovesOnToChapter2() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));    // RUT_001.ogg
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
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
        assertEquals(2, app.getProject().getCurrentChapter().getVerse());
        assertEquals(PlaybackState.NO_AUDIO, app.getAudioController().getPlayState());
    }
}
