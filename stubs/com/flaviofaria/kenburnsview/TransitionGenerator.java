// Stand-in for KenBurnsView's TransitionGenerator, with getStartRect (the rect a transition starts from), an
// addition of this app's version of the library.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;

public interface TransitionGenerator {
    Transition generateNextTransition(RectF drawableBounds, RectF viewport);

    RectF getStartRect(RectF drawableBounds, RectF viewport);
}
