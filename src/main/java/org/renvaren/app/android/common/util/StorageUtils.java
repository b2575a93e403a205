package org.renvaren.app.android.common.util;

import java.io.File;

public class StorageUtils {

    // Creates the folder (and its parents) if it does not exist yet
    public static boolean ensureFolder(String folder) {
        File dir = new File(folder);
        return dir.isDirectory() || dir.mkdirs();
    }
}
