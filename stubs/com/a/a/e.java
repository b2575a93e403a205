// Stand-in for KenBurnsView's TransitionGenerator (obfuscated as com.a.a.e; a = generateNextTransition,
// b = the rect a transition starts from, an addition of the app's version of the library).
package com.a.a;

import android.graphics.RectF;

public interface e {
    d a(RectF drawableBounds, RectF viewport);

    RectF b(RectF drawableBounds, RectF viewport);
}
