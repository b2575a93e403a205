/*
 * Checks that asking to play a chapter that is not on the device, then answering Yes, queues
 * exactly one download request, and that playback starts once that file arrives. start loads the
 * audio test definition, grants storage permissions, gives every media file a 9000 ms length,
 * builds the activity and runs the steps. perform is the same step loop the other tests use, and
 * onlyRequest reads the shadow download manager. The second test answers the app's location
 * lookups from a local HTTP server.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

// tests/audio-sources.xml: Ruth 1 is downloaded from http://127.0.0.1:8321/audio, Ruth 2 comes from FCBH
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The application is cast so that loadProject, the audio controller and the download state can
     * be reached.
     */
    private final ScriptureApp app = (ScriptureApp) RuntimeEnvironment.getApplication();
    private ActivityController<ProjectActivity> controller;

    private void start(String... steps) {
        app.loadProject("tests/audio-sources.xml");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
        controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        perform(steps);
    }

    private void perform(String... steps) {
        for (String step : steps) {
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
            ShadowLooper.idleMainLooper();
        }
    }

    private ShadowDownloadManager.ShadowRequest onlyRequest() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Asserting the count first makes an extra or missing request fail here, before request 0
        // is read.
        assertEquals(1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(0));
    }

    @Test
    public void playThenYesDownloadsTheChapterAndPlaysItWhenDone() {
        // The steps open Audio from the menu, press the play button and answer Yes in the question
        // that follows.
        start("menu:Audio", "button:play_", "tap:Yes");
        assertEquals("http://127.0.0.1:8321/audio/RUT_001.ogg", onlyRequest().getUri().toString());
        assertEquals("file://" + new File(app.getExternalFilesDir(null), "audio/RUT_001.ogg"),
                onlyRequest().getDestination().toString());
        // Until the file is there, the player stays paused.
        assertEquals(PlaybackState.PAUSED, app.getAudioController().getPlayState());
        // "downloaded" copies a sample file to each request's destination and marks it successful.
        // "wait:2000" then runs 20 steps of 100 ms of looper time, so the app can notice the
        // download and start playing.
        perform("downloaded", "wait:2000");
        assertEquals(PlaybackState.PLAYING, app.getAudioController().getPlayState());
        assertFalse(app.hasDownloads());    // no download is running any more
    }

    @Test
    public void anFcbhChapterIsDownloadedFromWhereTheDbtServiceSays() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the dbt.url property.
        HttpServer dbt = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dbt.createContext("/", exchange -> {
            // A path ending in /location gets the server list, and any other path gets the
            // chapter's file list. The expected request joins the two answers: protocol, then
            // server, then root_path "/fcbh", then "/" and the file's path.
            byte[] answer = (exchange.getRequestURI().getPath().endsWith("/location")
                    ? "[{\"protocol\":\"http\",\"server\":\"127.0.0.1:8321\",\"root_path\":\"/fcbh\"}]"
                    : "[{\"path\":\"ENGWEBO2DA/B08___02_Ruth.mp3\",\"chapter_id\":\"2\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        dbt.start();
        // The property points the app's lookup at this server. The finally block clears it and
        // stops the server, so later tests do not see it.
        System.setProperty("dbt.url", "http://127.0.0.1:" + dbt.getAddress().getPort());
        try {
            // The swipe moves to Ruth 2, the chapter that is looked up through the server. The
            // wait gives the lookup answers time to arrive before the request is checked.
            start("menu:Audio", "swipe:next", "button:play_", "tap:Yes", "wait:2000");
            assertEquals("http://127.0.0.1:8321/fcbh/ENGWEBO2DA/B08___02_Ruth.mp3", onlyRequest().getUri().toString());
            perform("downloaded", "wait:2000");
            assertEquals(PlaybackState.PLAYING, app.getAudioController().getPlayState());
        } finally {
            System.clearProperty("dbt.url");
            // stop(0) stops the server at once, without waiting for open exchanges.
            dbt.stop(0);
        }
    }
}
