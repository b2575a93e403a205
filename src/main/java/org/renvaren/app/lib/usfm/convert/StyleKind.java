/*
 * Style kinds (none, paragraph or character), each tied to a string value. A map filled at class
 * load turns that string back into the constant through fromName.
 */
package org.renvaren.app.lib.usfm.convert;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StyleKind {
    NONE("none"),
    PARAGRAPH_STYLE("paragraph"),
    CHARACTER_STYLE("character");
    
    static private final Map<String, StyleKind> BY_NAME = new HashMap<String, StyleKind>();
    static {
        for (StyleKind style : EnumSet.allOf(StyleKind.class)) {
            BY_NAME.put(style.getValue(), style);
        }
    }
    
    private String value;
    
    StyleKind(String value) {
        this.value = value;
    }

    /**
     * Returns null for a null name or for any string that matches no value exactly. For example,
     * "paragraph" gives PARAGRAPH_STYLE, while "Paragraph" gives null.
     */
    static public StyleKind fromName(String value) {
        return (value != null) ? BY_NAME.get(value) : null;
    }
    
    public String getValue() {
        return this.value;
    }

}
