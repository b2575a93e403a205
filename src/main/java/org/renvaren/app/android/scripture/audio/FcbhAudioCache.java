/*
 * Keeps a name per book and chapter in a Properties map, loaded from the file at construction when
 * it exists. put changes only memory; save must be called to write the whole map back, replacing
 * the file's contents. Read and write failures are only logged, so a bad file leaves the map empty
 * or partly loaded.
 */
package org.renvaren.app.android.scripture.audio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Verse;

// The audio file names that FCBH gave for each book and chapter, kept in a file
public class FcbhAudioCache {
    private File file;
    private Properties names = new Properties();

    public FcbhAudioCache(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                names.load(in);
            } catch (IOException e) {
                Log.e("AB-Audio", "Could not read FCBH audio cache: " + e.getMessage());
            }
        }
    }

    private String getKey(Document book, Verse chapter) {
        // For short title "Mat" and chapter 5 the key is "Mat.5".
        return book.getShortTitle() + "." + chapter.getVerse();
    }

    public String get(Document book, Verse chapter) {
        // Returns null when no name is stored under the key.
        return names.getProperty(getKey(book, chapter));
    }

    public void put(Document book, Verse chapter, String name) {
        names.setProperty(getKey(book, chapter), name);
    }

    public void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            names.store(out, null);
        } catch (IOException e) {
            Log.e("AB-Audio", "Could not save FCBH audio cache: " + e.getMessage());
        }
    }
}
