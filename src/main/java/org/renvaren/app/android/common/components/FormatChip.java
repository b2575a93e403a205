package org.renvaren.app.android.common.components;

import android.content.Context;
import android.widget.TextView;

/** A colour chip of the text-format bar; its tag is the highlighter pen number. */
public class FormatChip extends TextView {
    /**
     * Made only from code: with no AttributeSet constructor it cannot be inflated from XML.
     */
    public FormatChip(Context context) {
        super(context);
    }
}
