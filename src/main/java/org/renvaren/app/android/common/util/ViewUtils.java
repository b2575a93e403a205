package org.renvaren.app.android.common.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ViewUtils {

    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    // A shadow that darkens from the background colour (top) to the shadow colour (bottom, next to the bar below)
    public static GradientDrawable createShadowDrawable(String backgroundColor, String shadowColor) {
        int background = ColorUtils.parseColor(backgroundColor, 0xFFFFFFFF);
        int shadow = ColorUtils.parseColor(shadowColor, 0x40000000);
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { background, shadow });
    }
}
