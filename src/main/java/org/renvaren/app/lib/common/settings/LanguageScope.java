package org.renvaren.app.lib.common.settings;

/** What a language is used for: the app's interface or the text */
public enum LanguageScope {
    /**
     * Interface covers the app's own menus and messages.
     */
    INTERFACE,
    TEXT
}
