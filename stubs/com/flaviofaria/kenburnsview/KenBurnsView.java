// Stand-in for KenBurnsView as this app's version of the library has it: an ImageView that pans and zooms its
// drawable through the transitions its generator makes, one after another, telling its listener when each starts
// and ends.
package com.flaviofaria.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its drawable through a matrix that maps the current transition's interpolated rect onto
 * the view. It asks the generator for a new transition when none is running or when the drawable's
 * size changes. Elapsed time grows only between unpaused frames, and while unpaused with a
 * generator set, each draw calls invalidate to request the next.
 */
public class KenBurnsView extends ImageView {
    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }

    private final Matrix matrix = new Matrix();
    private final RectF drawableRect = new RectF();
    private final RectF viewportRect = new RectF();
    private TransitionGenerator generator;
    private TransitionListener listener;
    private Transition transition;
    private long elapsed;
    private long lastFrame = -1;
    private boolean paused;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransitionGenerator(TransitionGenerator generator) {
        this.generator = generator;
        restart();
    }

    public void setTransitionListener(TransitionListener listener) {
        this.listener = listener;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        lastFrame = -1;
        invalidate();
    }

    // Drops the running transition; the next frame starts a new one
    public void restart() {
        transition = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewportRect.set(0, 0, w, h);
        restart();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && !viewportRect.isEmpty()) {
            if (drawableRect.width() != drawable.getIntrinsicWidth() || drawableRect.height() != drawable.getIntrinsicHeight()) {
                drawableRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                transition = null;
            }
            if (transition == null && generator != null) {
                transition = generator.generateNextTransition(new RectF(drawableRect), new RectF(viewportRect));
                elapsed = 0;
                if (listener != null) {
                    listener.onTransitionStart(transition);
                }
            }
            long now = SystemClock.uptimeMillis();
            if (!paused && lastFrame >= 0) {
                elapsed += now - lastFrame;
            }
            lastFrame = now;
            RectF shown = transition != null ? transition.getInterpolatedRect(elapsed) : null;
            matrix.setRectToRect(shown != null ? shown : drawableRect, viewportRect, Matrix.ScaleToFit.CENTER);
            setImageMatrix(matrix);
            if (transition != null && elapsed >= transition.getDuration()) {
                Transition ended = transition;
                transition = null;
                if (listener != null) {
                    listener.onTransitionEnd(ended);
                }
            }
        }
        super.onDraw(canvas);
        if (!paused && generator != null) {
            invalidate();
        }
    }
}
