package org.renvaren.app.lib.common.settings.fonts;

import java.util.ArrayList;

/** The app's font list */
@SuppressWarnings("serial")
public class HistoryList extends ArrayList<FontFace> {

    /** Returns the number of fonts (styles) in the family */
    public int countFamilyStyles(String family) {
        int count = 0;
        for (FontFace font : this) {
            if (font.getFamily().equals(family))
                count++;
        }
        return count;
    }

    /** Returns the font of the family with the weight and style, else the family's first font, or null */
    public FontFace findFontDescriptor(String family, String weight, String style) {
        FontFace found = null;
        for (FontFace font : this) {
            if (font.getFamily().equals(family)) {
                if (same(font.getAttribute("font-weight"), weight) && same(font.getAttribute("font-style"), style))
                    return font;
                if (found == null)
                    found = font;
            }
        }
        return found;
    }

    /** Compares attribute values, where "" means "normal" */
    private static boolean same(String value1, String value2) {
        return (value1.isEmpty() ? "normal" : value1).equalsIgnoreCase(value2.isEmpty() ? "normal" : value2);
    }

    /** The first font is the default one */
    public FontFace getDefaultFont() {
        return isEmpty() ? null : get(0);
    }
}
