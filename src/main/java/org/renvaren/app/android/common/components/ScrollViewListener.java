/*
 * Receives each scroll change of an ObservableScrollView, with the new offsets before the old
 * ones.
 */
package org.renvaren.app.android.common.components;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
