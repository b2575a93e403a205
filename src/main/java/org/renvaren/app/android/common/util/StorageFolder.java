package org.renvaren.app.android.common.util;

import java.io.File;

/** A storage volume (internal or removable) the app can look for files in. */
public class StorageFolder {
    private File folder;

    public StorageFolder(File folder) {
        this.folder = folder;
    }

    public String getPath() {
        return folder.getPath();
    }

    public boolean isReadOnly() {
        return !folder.canWrite();
    }

    public long getTotalSpace() {
        return folder.getTotalSpace();
    }
}
