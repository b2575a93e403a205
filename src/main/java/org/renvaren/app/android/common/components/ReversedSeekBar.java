/*
 * Mirrors both drawing and touch horizontally, so progress grows from the right while the stored
 * progress keeps its usual meaning.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar that runs from right to left, for right-to-left layouts. */
public class ReversedSeekBar extends SeekBar {
    public ReversedSeekBar(Context context) {
        super(context);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // Flips around the vertical centre line; the restore afterwards keeps later drawing
        // unmirrored.
        canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are mirrored to match the drawing: on a 200 px wide bar, a touch at x=50 is
        // handled as x=150.
        event.setLocation(getWidth() - event.getX(), event.getY());
        return super.onTouchEvent(event);
    }
}
