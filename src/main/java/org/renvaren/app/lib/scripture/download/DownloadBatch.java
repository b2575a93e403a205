/*
 * A list of audio downloads. The three-argument add wraps the book, chapter and file in an
 * AudioDownloadItem and appends it.
 */
package org.renvaren.app.lib.scripture.download;

import java.util.ArrayList;

import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.document.Document;

@SuppressWarnings("serial")
public class DownloadBatch extends ArrayList<AudioDownloadItem> {
    public void add(Document book, int chapterNumber, ResourceSpec file) {
        add(new AudioDownloadItem(book, chapterNumber, file));
    }
}
