package org.renvaren.app.lib.common.settings.tree;

/** Kinds of item on the settings screen */
public enum SettingsItemType {
    LIST,
    CHECKBOX
}
