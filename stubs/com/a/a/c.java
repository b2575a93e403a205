// Stand-in for KenBurnsView's MathUtils (obfuscated as com.a.a.c; a = getRectArea).
package com.a.a;

import android.graphics.RectF;

public final class c {
    public static float a(RectF rect) {
        return rect.width() * rect.height();
    }
}
