/*
 * Finds the device's storage roots and walks each for folders holding audio files.
 * listStorageFolders gathers the primary external storage plus the readable volumes under
 * /storage, and listFoldersWithAudio walks each root depth-first through addFoldersWithAudio,
 * which adds every folder with at least one matching file name.
 */
package org.renvaren.app.android.common.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Finds the storage volumes of the device and the folders on them that hold audio. */
public class StorageLocator {
    private static final String[] AUDIO_EXTENSIONS = { ".mp3", ".m4a", ".ogg", ".wav", ".aac", ".3gp", ".webm" };
    private static final int MAX_SEARCH_DEPTH = 6;

    public static List<StorageFolder> listStorageFolders() {
        List<StorageFolder> folders = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory())
            folders.add(new StorageFolder(primary));
        // removable volumes are mounted side by side under /storage
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                if (volume.isDirectory() && volume.canRead() && !name.equals("self") && !name.equals("emulated"))
                    folders.add(new StorageFolder(volume));
            }
        }
        return folders;
    }

    public static List<String> listFoldersWithAudio() {
        List<String> result = new ArrayList<>();
        for (StorageFolder folder : listStorageFolders())
            addFoldersWithAudio(new File(folder.getPath()), result, 0);
        return result;
    }

    private static void addFoldersWithAudio(File dir, List<String> result, int depth) {
        File[] files = dir.listFiles();
        // Roots are depth 0, so folders down to depth 6 (seven levels) are examined; a folder that
        // can't be listed is passed over quietly.
        if (files == null || depth > MAX_SEARCH_DEPTH)
            return;
        boolean hasAudio = false;
        for (File file : files) {
            if (file.isDirectory()) {
                // Dot-named folders are not searched, and subfolders are searched as they are met,
                // so a subfolder can appear in result before its parent.
                if (!file.getName().startsWith("."))
                    addFoldersWithAudio(file, result, depth + 1);
            } else if (!hasAudio && isAudioFile(file.getName())) {
                hasAudio = true;
                result.add(dir.getPath());
            }
        }
    }

    private static boolean isAudioFile(String name) {
        // The suffix test ignores case: "Track.MP3" matches ".mp3", while "notes.txt" matches
        // none.
        String lower = name.toLowerCase();
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext))
                return true;
        }
        return false;
    }
}
