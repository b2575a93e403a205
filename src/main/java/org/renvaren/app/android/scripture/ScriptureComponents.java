package org.renvaren.app.android.scripture;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.renvaren.app.android.common.AudioFolderLocator;
import org.renvaren.app.android.common.ImageCache;
import org.renvaren.app.android.scripture.audio.AudioDownloader;
import org.renvaren.app.lib.common.AbstractTextLoader;
import org.renvaren.app.lib.common.html.OutputMode;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.core.usfm.html.HtmlImporter;
import org.renvaren.app.lib.document.Annotation;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.DocumentRef;
import org.renvaren.app.lib.document.OutputFormat;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.html.ContentsHtmlBuilder;
import org.renvaren.app.lib.scripture.html.ShareTextBuilder;
import org.renvaren.app.lib.usfm.convert.UsfmConverter;

/**
 * The services of the loaded project: audio files and folders, images, page and contents
 * HTML, and opening, paging through and saving books.
 */
public class ScriptureComponents {
    private ScriptureApp app;
    private Project project;
    private AudioDownloader audioDownloader;
    private AudioFolderLocator audioFolderLocator;
    private ImageCache imageCache;
    private ShareTextBuilder shareTextBuilder;
    private ContentsHtmlBuilder contentsRenderer;

    public ScriptureComponents(ScriptureApp app, Project project) {
        this.app = app;
        this.project = project;
    }

    /**
     * Each helper is created on first use and then kept for the life of this object.
     */
    public AudioDownloader getAudioDownloader() {
        if (audioDownloader == null) {
            audioDownloader = new AudioDownloader(app);
        }
        return audioDownloader;
    }

    public AudioFolderLocator getAudioFolderLocator() {
        if (audioFolderLocator == null) {
            audioFolderLocator = new AudioFolderLocator(app, project);
        }
        return audioFolderLocator;
    }

    public ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCache(app);
        }
        return imageCache;
    }

    public ShareTextBuilder getShareTextBuilder() {
        if (shareTextBuilder == null) {
            shareTextBuilder = new ShareTextBuilder(project);
        }
        return shareTextBuilder;
    }

    public ContentsHtmlBuilder getContentsRenderer() {
        if (contentsRenderer == null) {
            contentsRenderer = new ContentsHtmlBuilder(project, OutputMode.APP);
        }
        return contentsRenderer;
    }

    // Makes sure the book's text is loaded before its chapters are used
    public void openBook(Project2 collection, Document book) {
        if (!book.isLoaded()) {
            loadBook(collection, book);
        }
    }

    /**
     * Reads the book's text into its pages: its edited copy if there is one, else the file the app
     * definition names, from the assets (one without an extension is encrypted and compressed).
     * The file of an HTML book is attached to its page.
     */
    public void loadBook(Project2 collection, Document book) {
        String fileName = book.getFilename();
        File edited = getDocumentFile(book);
        List<String> lines = null;
        // The book is marked loaded before reading, so openBook does not retry a book that has no
        // text or whose read fails.
        book.setLoaded(true);
        // An edited copy takes priority over the file in the assets.
        if (edited.exists()) {
            lines = AbstractTextLoader.readLines(edited.getPath());
        } else if (StringUtils.isEmpty(fileName)) {
            return;     // no text, e.g. an audio-only book
        } else if (book.getFormat() == OutputFormat.HTML) {
            // The importer fills the book itself. The lines stay null, so the USFM conversion
            // below is skipped.
            new HtmlImporter(book).importFile(fileName, null);
        } else if (AbstractTextLoader.hasNoExtension(fileName)) {
            lines = getAudioFolderLocator().loadTextLines(fileName);
        } else {
            lines = getAudioFolderLocator().loadLines(fileName, false);
        }
        if (lines != null) {
            new UsfmConverter(project.getRootConfig().getStyleMap()).importBook(lines, book);
        }
        // Annotations are loaded after the text, because they attach to the chapters created
        // above.
        new ReadingHistoryStore(app, project).load(collection, book);
    }

    /**
     * Returns the book and chapter shown at a pager position of the collection: the inverse of
     * BookFragment.getChapterPagePosition. No chapter means the book's introduction page.
     */
    public DocumentRef findPosition(Project2 collection, int position) {
        DocumentRef result = new DocumentRef();
        Document book;
        if (project.getRootConfig().hasFeature("book-swipe-between-books")) {
            // pages run through all the books of the collection
            if (collection.isRightToLeft()) {     // right-to-left
                // This mirrors the position, e.g. with 40 pages, position 0 becomes page 39.
                position = collection.getChapterCount() - position - 1;
            }
            book = collection.getBookAt(position);
            // This gives the page within the book, e.g. a book starting at page 12 turns
            // collection page 15 into page 3.
            position -= collection.getBookOffset(book);
        } else {
            Document current = project.getCurrentBook();
            // With no current book, or none with that abbreviation in this collection, the result
            // has neither book nor chapter.
            book = (current != null ? collection.findBookByAbbreviation(current.getBookId()) : null);
            if (book != null && collection.isRightToLeft()) {
                // This mirrors the position within the book alone, e.g. with 22 pages, position 0
                // becomes page 21.
                position = countPages(book) - position - 1;
            }
        }
        if (book != null) {
            // The book's chapters must be loaded before they are looked up below.
            openBook(collection, book);
            result.setDocument(book);
            if (book.hasIntroduction()) {
                // Page 0 is the introduction, so chapter indexes start one lower. The introduction
                // becomes -1, which leaves the page unset.
                position--;
            }
            List<Verse> chapters = project.getVisibleChapters(book);
            // An out-of-range position also leaves the page unset rather than failing.
            if (chapters != null && position >= 0 && position < chapters.size()) {
                result.setPage(chapters.get(position));
            }
        }
        return result;
    }

    // The book's pages: its visible chapters and the introduction
    public int countPages(Document book) {
        List<Verse> chapters = project.getVisibleChapters(book);
        int count = (chapters != null ? chapters.size() : 0);
        // For example, 21 visible chapters plus an introduction gives 22 pages.
        return (book.hasIntroduction() ? count + 1 : count);
    }

    // Writes the book's (edited) text as USFM to the app's files, one marker a line
    public void saveDocument(Document book) {
        File file = getDocumentFile(book);
        // The folder may not exist before the first save.
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            // Written in book order: headers, major titles, introduction, then each chapter.
            writeMarkers(writer, book.getBookHeaders());
            writeMarkers(writer, book.getMajorTitles());
            if (book.hasIntroduction()) {
                writeMarkers(writer, book.getIntroduction().getMarkers());
            }
            for (Verse chapter : book.getPages()) {
                writeMarkers(writer, chapter.getMarkers());
            }
        } catch (IOException e) {
            Log.e("ScriptureComponents", "Failed to save " + file.getPath() + ": " + e.getMessage());
        }
    }

    private void writeMarkers(Writer writer, List<Annotation> markers) throws IOException {
        for (Annotation marker : markers) {
            // For example, key "v", value "16" and text "Jesus" give the line \v 16 Jesus.
            writer.write("\\" + marker.getKey());
            if (!marker.getValue().isEmpty()) {
                writer.write(" " + marker.getValue());
            }
            if (!marker.getText().isEmpty()) {
                writer.write(" " + marker.getText());
            }
            writer.write("\n");
        }
    }

    // Edited books are kept as files/books/<collection id>/<book id>.sfm
    private File getDocumentFile(Document book) {
        Project2 collection = project.getCollection(book);
        String collectionId = (collection != null ? collection.getId() : "");
        // For example, collection "C01" and book "JHN" give files/books/C01/JHN.sfm.
        return new File(new File(new File(app.getFilesDir(), "books"), collectionId), book.getBookId() + ".sfm");
    }
}
