/*
 * Holds one audio file queued for download, together with the book and chapter number it belongs
 * to. The three values are set in the constructor and only read afterwards.
 */
package org.renvaren.app.lib.scripture.download;

import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.document.Document;

// An audio file to download for a chapter of a book
public class AudioDownloadItem {
    private Document book;
    private int chapterNumber;
    private ResourceSpec file;

    public AudioDownloadItem(Document book, int chapterNumber, ResourceSpec file) {
        this.book = book;
        this.chapterNumber = chapterNumber;
        this.file = file;
    }

    public Document getBook() {
        return book;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public ResourceSpec getFile() {
        return file;
    }
}
