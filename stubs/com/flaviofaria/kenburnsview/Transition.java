// Stand-in for KenBurnsView's Transition: the part of the drawable shown moves from src to dst
// over the duration. Null rects mean: show the whole drawable.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;
import android.view.animation.Interpolator;

public class Transition {
    private final RectF src;
    private final RectF dst;
    private final long duration;
    private final Interpolator interpolator;
    private final RectF current = new RectF();

    public Transition(RectF src, RectF dst, long duration, Interpolator interpolator) {
        // No aspect-ratio check is made, so src and dst of any shapes are accepted. The library's
        // Transition throws IncompatibleRatioException when their ratios differ.
        this.src = src;
        this.dst = dst;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public long getDuration() {
        return duration;
    }

    // The rect shown after the given time, or null when there are no rects
    public RectF getInterpolatedRect(long elapsed) {
        if (src == null || dst == null) {
            return null;
        }
        float t = interpolator.getInterpolation(duration > 0 ? Math.min((float) elapsed / duration, 1) : 1);
        current.set(src.left + t * (dst.left - src.left), src.top + t * (dst.top - src.top),
                src.right + t * (dst.right - src.right), src.bottom + t * (dst.bottom - src.bottom));
        return current;
    }
}
