package org.renvaren.app.android.common.components;

import android.content.Context;
import android.widget.TextView;

/** A selector button that remembers its own colour, so that a touch highlight can be undone. */
public class PopupButton extends TextView {
    private int backColor;
    private boolean hasBackColor = false;

    public PopupButton(Context context) {
        super(context);
    }

    // the first colour set is the button's own; later ones are highlights
    @Override
    public void setBackgroundColor(int color) {
        if (!hasBackColor) {
            backColor = color;
            hasBackColor = true;
        }
        super.setBackgroundColor(color);
    }

    public int getBackColor() {
        return backColor;
    }
}
