package org.renvaren.app.android.common.components;

import android.content.Context;
import android.widget.TextView;

/** A button that enters its text into the search box. */
public class SearchButton extends TextView {
    /**
     * There is no constructor taking attributes, so this view can only be created in code, not
     * inflated from a layout.
     */
    public SearchButton(Context context) {
        super(context);
    }
}
