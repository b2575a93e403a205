package org.renvaren.app.lib.common.settings.styles;

/** The levels at which a style can be set */
public enum StyleLevel {
    APP_LEVEL,
    BOOK_COLLECTION_LEVEL,
    BOOK_LEVEL
}
