package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** A WebView for the app's own pages. */
public class BaseWebView extends WebView {
    // relative links and images in the app's pages resolve against its assets
    public static final String BASE_URL = "file:///android_asset/";

    public BaseWebView(Context context) {
        super(context);
    }

    // The pages need JavaScript (page scripts, touch colours) and read asset files
    @SuppressLint("SetJavaScriptEnabled")
    public void applySettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
    }
}
