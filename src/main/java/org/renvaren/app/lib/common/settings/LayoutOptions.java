package org.renvaren.app.lib.common.settings;

import org.renvaren.app.lib.common.util.StringUtils;

/** An audio folder setting; it is in use once a folder is set */
public class LayoutOptions {
    private String folder = "";

    public boolean isEnabled() {
        return StringUtils.isNotEmpty(folder);
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
