/*
 * Small path helpers built on java.io.File, where a null path counts as neither file nor
 * directory; canCreateFile tests writability with a probe file, and buildAssetPath joins through
 * combinePath.
 */
package org.renvaren.app.android.common.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * A separator is added only when the folder lacks one, so ("/a", "b") and ("/a/", "b") both
     * give "/a/b"; folder must not be null.
     */
    public static String combinePath(String folder, String fileName) {
        return (folder.endsWith("/") ? folder : folder + "/") + fileName;
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    // Names of the folders directly inside dirPath, or null if it can't be listed
    public static List<String> listSubdirectories(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null)
            return null;
        List<String> names = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory())
                names.add(file.getName());
        }
        return names;
    }

    /**
     * An existing path reports its write permission; otherwise a probe file is created and deleted
     * at once, and an IOException (such as a missing parent folder) gives false.
     */
    public static boolean canCreateFile(String path) {
        File file = new File(path);
        try {
            if (file.exists())
                return file.canWrite();
            boolean created = file.createNewFile();
            file.delete();
            return created;
        } catch (IOException e) {
            return false;
        }
    }

    // Path of an asset file inside the given asset folder
    public static String buildAssetPath(Context context, String fileName, String folder) {
        return combinePath(folder, fileName);
    }
}
