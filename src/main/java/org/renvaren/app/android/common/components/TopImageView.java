/*
 * Turns touches into single-tap and double-tap calls through a GestureDetector that is built once
 * a listener is set. Until then the view behaves as a plain ImageView. createTapDetector is static
 * and package-visible, so it builds a detector for any context and listener.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/** The illustration above a chapter; passes single and double taps on to a listener. */
public class TopImageView extends ImageView {
    private GestureDetector gestureDetector;

    public TopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        gestureDetector = createTapDetector(getContext(), listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes the event, the ImageView's own handling is skipped. Because
        // onDown returns true, the detector consumes the events of each gesture it sees.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    static GestureDetector createTapDetector(Context context, final OnScreenTapListener listener) {
        return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event is what lets the detector receive the rest of the
                // gesture and recognise taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Confirmed only after the double-tap timeout passes with no second tap, so a
                // double tap calls onDoubleTap alone.
                listener.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                listener.onDoubleTap();
                return true;
            }
        });
    }
}
