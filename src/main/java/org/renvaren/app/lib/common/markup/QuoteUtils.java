package org.renvaren.app.lib.common.markup;

import java.util.regex.Pattern;

// Tells HTML markup tags apart from other uses of '<' in text
public class QuoteUtils {
    private static final Pattern TAG = Pattern.compile("<[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>");

    // The tag starting at pos, up to and including '>' (the rest of the line if it is not closed)
    public static String tagAt(String line, int pos) {
        int end = line.indexOf('>', pos);
        return (end >= 0) ? line.substring(pos, end + 1) : line.substring(pos);
    }

    public static boolean isMarkupTag(String tag) {
        return TAG.matcher(tag).matches();
    }
}
