package org.renvaren.app.lib.common.settings.styles;

/** How a style rule is written: on one line or one declaration per line */
public enum LineMode {
    SINGLE_LINE,
    MULTI_LINE
}
