/*
 * An EditText that colours USFM markers: each refresh clears every foreground colour span and sets
 * one per marker match.
 */
package org.renvaren.app.android.scripture.components;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text editor for a page's USFM: refresh() colours the backslash markers.
 */
public class UsfmEditor extends EditText {
    /**
     * Backslash, optional plus, letters or digits, optional star: "\v", "\+wj" and "\wj*" match
     * whole, while in "\f +" only "\f" matches.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\\\+?[A-Za-z0-9]+\\*?");
    private static final int MARKER_COLOR = 0xFF3366CC;

    public UsfmEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        Editable text = getText();
        // Removing old spans first keeps repeated refreshes from stacking and uncolours markers
        // that were edited away.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        Matcher m = MARKER.matcher(text);
        while (m.find()) {
            text.setSpan(new ForegroundColorSpan(MARKER_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
