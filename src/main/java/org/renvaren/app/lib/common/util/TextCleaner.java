package org.renvaren.app.lib.common.util;

/** Makes text safe to put into CSS values and JavaScript */
public class TextCleaner {

    /** Trims the value and removes the characters that could break out of a CSS declaration */
    public static String clean(String text) {
        return text != null ? text.replaceAll("[<>{};\"]", "").trim() : null;
    }

    /** Returns the text as a quoted JavaScript string literal */
    public static String escapeJs(String text) {
        String escaped = StringUtils.nullToEmpty(text).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        return "'" + escaped + "'";
    }
}
