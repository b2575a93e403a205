package org.renvaren.app.android.common.components;

import android.content.Context;

/** The reader's web view: zooming is the app's own (font size), so the built-in zoom is off. */
public class CustomisedWebView extends BaseWebView {
    public CustomisedWebView(Context context) {
        super(context);
    }

    @Override
    public void applySettings() {
        super.applySettings();
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
    }
}
