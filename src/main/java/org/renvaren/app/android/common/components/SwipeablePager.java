/*
 * A ViewPager that ignores all touch input while swipeable is false. It forwards each size change
 * to one optional listener after handling the change itself.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be switched off, and which reports its size changes. */
public class SwipeablePager extends ViewPager {
    private boolean swipeable = true;
    private SizeChangeListener sizeChangeListener = null;

    public interface SizeChangeListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    public SwipeablePager(Context context) {
        super(context);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setSizeChangedListener(SizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here and in onTouchEvent means the pager never takes a gesture, so its
        // pages still get their touches; page changes made in code are not blocked.
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first, so the pager has handled the new size before the listener hears of it.
        super.onSizeChanged(w, h, oldw, oldh);
        // Only one listener is held; setting another replaces it, and null turns reporting off.
        if (sizeChangeListener != null)
            sizeChangeListener.onSizeChanged(w, h, oldw, oldh);
    }
}
