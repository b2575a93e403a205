/*
 * A callback that takes no arguments and fires when some text has changed.
 */
package org.renvaren.app.android.common.components;

public interface OnTextChangedListener {
    void onTextChanged();
}
