/*
 * Saves one chapter's annotation list to its own XML file, and reads every chapter's file back
 * when a book is loaded. save rewrites the whole file each time, or deletes it once the list is
 * empty, so the file mirrors the list. load replaces a chapter's annotations only when its file
 * parses without an IOException. Chapters without a file are left untouched. Both methods build
 * the file name through getFile, so changing the naming leaves files already saved unread.
 */
package org.renvaren.app.android.scripture;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.renvaren.app.lib.annotation.Annotation;
import org.renvaren.app.lib.annotation.AnnotationList;
import org.renvaren.app.lib.annotation.AnnotationXmlHandlerFactory;
import org.renvaren.app.lib.common.util.HtmlEscaper;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;

/**
 * Keeps each chapter's annotations (bookmarks, highlights, notes) in the app's files, one XML
 * file a chapter in the format AnnotationXmlHandler reads: files/annotations/<collection>_<book>_<chapter>.xml
 */
public class ReadingHistoryStore {
    private ScriptureApp app;

    public ReadingHistoryStore(ScriptureApp app, Project project) {
        this.app = app;
    }

    /**
     * The chapter part of the name comes from chapter.getVerse(). For example, collection C01,
     * book JHN and chapter 3 give annotations/C01_JHN_3.xml.
     */
    private File getFile(Project2 collection, Document book, Verse chapter) {
        String name = collection.getId() + "_" + book.getBookId() + "_" + chapter.getVerse() + ".xml";
        return new File(new File(app.getFilesDir(), "annotations"), name);
    }

    public void save(Project2 collection, Document book, Verse chapter) {
        if (chapter == null) {
            return;     // the introduction page keeps no annotations
        }
        File file = getFile(collection, book, chapter);
        AnnotationList annotations = chapter.getAnnotations();
        // An empty list leaves no file behind, so a later load skips this chapter.
        if (annotations.isEmpty()) {
            file.delete();
            return;
        }
        // The annotations folder may not exist before the first save, so it is created here.
        file.getParentFile().mkdirs();
        // Locale.US keeps the written dates in a fixed form whatever the device's locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            // Ids, colours, anchors, text and titles all pass through HtmlEscaper before they are
            // placed in attributes or elements.
            writer.write("<annotations bc=\"" + HtmlEscaper.INSTANCE.escape(collection.getId())
                    + "\" book=\"" + HtmlEscaper.INSTANCE.escape(book.getBookId()) + "\" chapter=\"" + chapter.getVerse() + "\">\n");
            for (Annotation annotation : annotations) {
                // The type is written as its enum name in lower case; for example, a constant
                // HIGHLIGHT becomes highlight.
                writer.write("  <annotation type=\"" + annotation.getType().name().toLowerCase(Locale.US) + "\"");
                // Each optional attribute or element is left out when its value is absent.
                if (annotation.getAnchorKey() != null) {
                    writer.write(" section=\"" + HtmlEscaper.INSTANCE.escape(annotation.getAnchorKey()) + "\"");
                }
                if (annotation.hasDate()) {
                    writer.write(" date=\"" + dateFormat.format(annotation.getDate()) + "\"");
                }
                if (annotation.getColor() != null) {
                    writer.write(" color=\"" + HtmlEscaper.INSTANCE.escape(annotation.getColor()) + "\"");
                }
                writer.write(">");
                if (annotation.hasText()) {
                    writer.write("<text>" + HtmlEscaper.INSTANCE.escape(annotation.getText()) + "</text>");
                }
                if (annotation.hasTitle()) {
                    writer.write("<title>" + HtmlEscaper.INSTANCE.escape(annotation.getTitle()) + "</title>");
                }
                writer.write("</annotation>\n");
            }
            writer.write("</annotations>\n");
        } catch (IOException e) {
            Log.e("Annotations", "Could not write to file: " + file.getPath() + ". " + e.getMessage());
        }
    }

    // Reads back the saved annotations of each chapter of a book just loaded
    public void load(Project2 collection, Document book) {
        // Each chapter's file is looked up on its own, and chapters with no file are skipped.
        for (Verse chapter : book.getPages()) {
            File file = getFile(collection, book, chapter);
            if (file.exists()) {
                // A fresh list is made for each file and filled by the parser. It is set on the
                // chapter only after parse returns.
                AnnotationList annotations = new AnnotationList();
                AnnotationXmlHandlerFactory factory = new AnnotationXmlHandlerFactory();
                factory.setAnnotations(annotations);
                try (InputStream in = new FileInputStream(file)) {
                    factory.parse(in);
                    chapter.setAnnotations(annotations);
                } catch (IOException e) {
                    Log.e("Annotations", "Could not read file: " + file.getPath() + ". " + e.getMessage());
                }
            }
        }
    }
}
