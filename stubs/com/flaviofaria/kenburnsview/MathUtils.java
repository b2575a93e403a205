// Stand-in for KenBurnsView's MathUtils, with the area helper of this app's version of the library.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;

public final class MathUtils {
    public static float getRectArea(RectF rect) {
        return rect.width() * rect.height();
    }
}
