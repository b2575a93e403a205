package org.renvaren.app.android.common.components;

/** Events of the page shown in a WebViewContainer. */
public interface ReaderCallbacks {
    // the page has finished loading
    void onPageReady();

    void onLinkClicked(String url);

    // the loaded page changed size (e.g. after rotation), so its scroll position needs restoring
    void onPageRestore();

    // scrolling has come to rest, so the reading position can be saved
    void onPageSaved();
}
