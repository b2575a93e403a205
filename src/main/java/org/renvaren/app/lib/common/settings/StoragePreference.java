package org.renvaren.app.lib.common.settings;

/** Where the app prefers to store its files */
public enum StoragePreference {
    /**
     * A preference only.
     */
    PREFER_EXTERNAL,
    PREFER_INTERNAL
}
