package org.renvaren.app.android.scripture.audio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.AudioFolderLocator;
import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.common.settings.ContentEntry;
import org.renvaren.app.lib.common.settings.ContentKind;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.scripture.download.AudioDownloadItem;
import org.renvaren.app.lib.scripture.download.DownloadBatch;

// Finds the audio and timing files of chapters and keeps the queue of files to download
public class AudioDownloader {
    private ScriptureApp app;
    private List<AudioDownloadItem> queue = new ArrayList<AudioDownloadItem>();
    private boolean currentDownloadDone = true;
    private FcbhAudioCache fcbhCache = null;

    public AudioDownloader(ScriptureApp app) {
        this.app = app;
    }

    private AudioFolderLocator getLocator() {
        return app.getComponents().getAudioFolderLocator();
    }

    public String getAssetPath(String name) {
        return FileUtils.combinePath("audio", name);
    }

    // The project's audio folder, where downloaded audio goes too; else one of the app's own
    public String getFolder(ContentEntry source) {
        String folder = getLocator().resolveSettingFolder();
        // A folder set in the project wins. Otherwise the files go to audio under the app's
        // external files folder.
        return StringUtils.isNotEmpty(folder) ? folder : new File(app.getExternalFilesDir(null), "audio").getPath();
    }

    // The address of a file of a download source: the source's link is the base
    public String buildDownloadUrl(ContentEntry source, String name) {
        return FileUtils.combinePath(source.getLink(), name);
    }

    // Returns the path of the file on the device, or "" if it is not there
    public String getFilePath(Document book, ContentEntry source, String name) {
        String path = null;
        // A null source is treated like no source, which always gives "".
        switch (source != null ? source.getKind() : ContentKind.NONE) {
            case FOLDER:
                path = FileUtils.combinePath(getFolder(source), name);
                if (!FileUtils.isFile(path)) {
                    // Audio from a folder may also lie elsewhere, so the locator searches when the
                    // file is not in the folder.
                    path = getLocator().findAudioFile(name);
                }
                break;
            case DOWNLOAD:
            case FCBH:
                // Downloaded audio is only looked for in the folder, so it is found only after the
                // download.
                path = FileUtils.combinePath(getFolder(source), name);
                break;
            default:
                break;
        }
        // Returns "" rather than null, so callers can test with isEmpty.
        return path != null && FileUtils.isFile(path) ? path : "";
    }

    // Reads the chapter's timing file into its phrases, once; the timing files are in the assets, whatever
    // the audio's source (only audio files are downloaded)
    public void loadTimings(Document book, Verse chapter) {
        AudioChapter audio = book.getEntryForPage(chapter);
        // Only a chapter whose timings are still pending is read, so repeated calls do not read
        // the file again.
        if (audio != null && audio.isPending()) {
            String name = audio.getTimingFilename();
            try (InputStream in = app.getAssets().open(getAssetPath(name))) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                app.getTimingStore().load(audio, reader);
            } catch (IOException e) {
                Log.e("AB-Audio", "Could not read timing file " + name + ": " + e.getMessage());
            }
        }
    }

    public void queueDownloads(DownloadBatch batch) {
        // Files are added to the end of the queue, after any already waiting.
        queue.addAll(batch);
    }

    // Takes the next file to download off the queue
    public AudioDownloadItem nextDownload() {
        AudioDownloadItem item = null;
        if (!queue.isEmpty()) {
            // First in, first out.
            item = queue.remove(0);
            // Stays false until setCurrentDownloadDone(true) is called, which blocks
            // hasQueuedDownloads meanwhile.
            currentDownloadDone = false;
        }
        return item;
    }

    // Whether files wait in the queue while no download is running
    public boolean hasQueuedDownloads() {
        return !queue.isEmpty() && currentDownloadDone;
    }

    public void setCurrentDownloadDone(boolean done) {
        currentDownloadDone = done;
    }

    public FcbhAudioCache getFcbhCache() {
        if (fcbhCache == null) {
            // The cache file is read once, on first use.
            fcbhCache = new FcbhAudioCache(new File(app.getFilesDir(), "fcbh-audio"));
        }
        return fcbhCache;
    }
}
