/*
 * Screen size in pixels from the display metrics, and a helper that shrinks a TextView's text size
 * until it fits a width.
 */
package org.renvaren.app.android.common.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // Shrinks the view's text size until its text fits in the given width (pixels)
    public static void fitTextToWidth(TextView view, int width) {
        String text = view.getText().toString();
        // Measuring with a copy leaves the view's own paint untouched until the final size is set.
        Paint paint = new Paint(view.getPaint());
        float size = view.getTextSize();
        while (size > 1 && paint.measureText(text) > width) {
            size--;
            paint.setTextSize(size);
        }
        // getTextSize is in pixels, so the size is set in PX; from 40 it tries 39, 38 and on until
        // the text fits or the size reaches 1.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
