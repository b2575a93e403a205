package org.renvaren.app.android.common.components;

/** Told about link clicks and back requests in a ContentsView; override what is needed. */
public class LinkListener {
    public void onLinkClicked(String url) {
    }

    public void onBackRequested() {
    }
}
