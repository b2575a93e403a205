package org.renvaren.app.android.common.components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.flaviofaria.kenburnsview.KenBurnsView;

/** A full-width picture that pans and zooms (Ken Burns); passes single and double taps on to a listener. */
public class TransitionImageView extends KenBurnsView {
    private GestureDetector gestureDetector;

    public TransitionImageView(Context context) {
        super(context);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        // Each call replaces the detector, so only the last listener set gets taps.
        gestureDetector = TopImageView.createTapDetector(getContext(), listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap detector sees each event first. Events it does not consume, or all events when
        // no listener is set, go to the pan-and-zoom view.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }
}
