/*
 * Shows and removes a spinner over the activity's content view. The constructor finds an existing
 * bar by its Popup.class tag or adds a centred one, so several Popups share one bar and dismissing
 * any of them removes it.
 */
package org.renvaren.app.android.scripture.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A busy indicator shown over the activity's content while a chapter page loads (one at a time).
 */
public class Popup {
    private View progressBar;

    private Popup(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        progressBar = content.findViewWithTag(Popup.class);
        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
            progressBar.setTag(Popup.class);
            content.addView(progressBar, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public static Popup show(Activity activity) {
        return new Popup(activity);
    }

    public void dismiss() {
        // A bar already removed has no parent, so a second dismiss does nothing.
        if (progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
    }
}
