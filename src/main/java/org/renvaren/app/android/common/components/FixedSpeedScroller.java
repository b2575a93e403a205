/*
 * Makes every scroll last the set duration. Both startScroll overloads pass the field to the base
 * Scroller, so a duration asked for by the caller is ignored. setScrollDuration affects only
 * scrolls started afterwards.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** A Scroller for the page swiper that takes a set time for every scroll. */
public class FixedSpeedScroller extends Scroller {
    /**
     * This static is mutable and is read only when an instance is created.
     */
    public static int DEFAULT_DURATION = 400;

    private int duration = DEFAULT_DURATION;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
