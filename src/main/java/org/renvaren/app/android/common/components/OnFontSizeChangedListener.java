/*
 * Told after the text size (zoom level) has changed.
 */
package org.renvaren.app.android.common.components;

public interface OnFontSizeChangedListener {
    void onFontSizeChanged();
}
