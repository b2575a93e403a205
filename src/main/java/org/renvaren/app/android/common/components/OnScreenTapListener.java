/*
 * Receives the taps recognised by TopImageView's tap detector.
 */
package org.renvaren.app.android.common.components;

public interface OnScreenTapListener {
    void onSingleTap();

    void onDoubleTap();
}
