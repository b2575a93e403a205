package org.renvaren.app.android.common.components;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows an HTML page of links (contents screen, footnote popup) and hands link clicks to a LinkListener. */
public class ContentsView extends BaseWebView {
    private LinkListener linkListener = new LinkListener();

    public ContentsView(Context context) {
        super(context);
    }

    public void setContent(String html) {
        loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
    }

    public void setLinkListener(LinkListener listener) {
        linkListener = listener;
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                linkListener.onLinkClicked(url);
                return true;
            }
        });
    }

    // A full screen list: scrolls with a bar
    public void configureForContents() {
        setVerticalScrollBarEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    // A small popup: no bars, no over-scroll glow
    public void configureForPopup() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            linkListener.onBackRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
