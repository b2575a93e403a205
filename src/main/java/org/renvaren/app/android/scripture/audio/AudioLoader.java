/*
 * Runs on a background thread through each page of the document and, for each page whose audio
 * entry the downloader resolves to a non-empty file path, has the downloader load that page's
 * timings. All three setters must be called before execute, since doInBackground uses all three
 * fields.
 */
package org.renvaren.app.android.scripture.audio;

import android.os.AsyncTask;

import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;

// Looks in the background for the audio files of a book's chapters on the device and reads the timings of those found
public class AudioLoader extends AsyncTask<Void, Void, Void> {
    private AudioDownloader downloader;
    private Project project;
    private Document document;

    public void setDownloader(AudioDownloader downloader) {
        this.downloader = downloader;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Verse chapter : document.getPages()) {
            AudioChapter audio = document.getEntryForPage(chapter);
            // The null check comes first so getAudioFile is never called on a missing entry; an
            // empty path skips the page.
            if (audio != null && !downloader.getFilePath(document, project.findAudioSource(audio.getAudioFile()),
                    audio.getAudioFile().getPrimaryPath()).isEmpty()) {
                downloader.loadTimings(document, chapter);
            }
        }
        return null;
    }
}
