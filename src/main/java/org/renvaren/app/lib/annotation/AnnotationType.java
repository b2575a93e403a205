/*
 * Annotation kinds, each paired with its lower-case XML name.
 */
package org.renvaren.app.lib.annotation;

public enum AnnotationType {
    BOOKMARK("bookmark"),
    HIGHLIGHT("highlight"),
    NOTE("note");

    private final String name;

    AnnotationType(String name) {
        this.name = name;
    }

    // Type from the XML "type" attribute; null when unknown
    public static AnnotationType fromName(String name) {
        for (AnnotationType type : values()) {
            // Matching ignores case, so "Note" gives NOTE; a null name also ends in null, since
            // equalsIgnoreCase(null) is false.
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
