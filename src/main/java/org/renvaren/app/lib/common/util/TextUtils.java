package org.renvaren.app.lib.common.util;

/** Text helpers for entered texts such as copyright notices */
public class TextUtils {
    private static final String[][] ENTITIES = {
        { "&copy;", "\u00A9" }, { "&reg;", "\u00AE" }, { "&trade;", "\u2122" },
        { "&nbsp;", "\u00A0" }, { "&ndash;", "\u2013" }, { "&mdash;", "\u2014" }
    };

    /** Replaces symbolic entities such as &amp;copy; by the characters they stand for */
    public static String replaceSymbolicEntity(String text) {
        if (text == null)
            return null;
        for (String[] entity : ENTITIES)
            text = text.replace(entity[0], entity[1]);
        return text;
    }
}
