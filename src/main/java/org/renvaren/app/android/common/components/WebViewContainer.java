/*
 * Wraps one BaseWebView made by the application and turns its events into ReaderCallbacks. Link
 * clicks and page completion arrive through the WebViewClient set in addInterface; position saves
 * follow once scrolling settles; position restores follow resizes of a loaded page. ready is false
 * from each loadHtml until onPageFinished, and it gates isReady and onPageRestore. addInterface
 * must come before content loads, beginSetup applies the view settings, and endSetup starts the
 * saving.
 */
package org.renvaren.app.android.common.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.renvaren.app.android.common.BaseApplication;

/**
 * Holds the web view that shows a chapter page (made by the application's createWebView) and reports
 * the page's events to ReaderCallbacks.
 */
public class WebViewContainer extends FrameLayout {
    private static final int SAVE_DELAY = 500; // ms of scroll rest before the position is saved

    private BaseWebView webView;
    private ReaderCallbacks callbacks;
    private boolean ready = false;
    /**
     * A single shared instance, so removeCallbacks can cancel the save that is still pending.
     */
    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            callbacks.onPageSaved();
        }
    };

    public WebViewContainer(Context context) {
        super(context);
        BaseApplication app = (BaseApplication) context.getApplicationContext();
        // The application chooses which BaseWebView subclass is used, and so which settings
        // applySettings applies.
        webView = app.createWebView(app.getApp(), context);
        addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addInterface(ReaderCallbacks readerCallbacks, Object jsInterface, String name) {
        // callbacks is used without null checks. The client that sets ready is installed here, so
        // onSizeChanged can only reach callbacks after this call.
        callbacks = readerCallbacks;
        webView.addJavascriptInterface(jsInterface, name);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                callbacks.onLinkClicked(url);
                // Returning true stops the WebView from navigating, so the URL goes only to
                // callbacks.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ready = true;
                callbacks.onPageReady();
            }
        });
    }

    public void beginSetup() {
        webView.applySettings();
    }

    // Setup done: from now on, the reading position is saved whenever scrolling comes to rest
    public void endSetup() {
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                removeCallbacks(saveRunnable);
                // Debounce: scroll events at 0, 200 and 400 ms give one save at 900 ms.
                postDelayed(saveRunnable, SAVE_DELAY);
            }
        });
    }

    public void loadHtml(String html) {
        // Cleared before loading, so a resize during the load does not ask the new page to restore
        // a position.
        ready = false;
        webView.loadDataWithBaseURL(BaseWebView.BASE_URL, html, "text/html", "utf-8", null);
    }

    public void clearContent() {
        // Goes through loadHtml, so ready is reset just as for any other page.
        loadHtml("");
    }

    public void runScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    public boolean isReady() {
        return ready;
    }

    // pixels per CSS pixel of the page
    @SuppressWarnings("deprecation")
    public float getScale() {
        return webView.getScale();
    }

    public int getScrollYPosition() {
        return webView.getScrollY();
    }

    public void scrollTo(int y, boolean smooth) {
        // The smooth path animates only scrollY over 300 ms from the current position; the instant
        // path also sets x to 0.
        if (smooth)
            ObjectAnimator.ofInt(webView, "scrollY", y).setDuration(300).start();
        else
            webView.scrollTo(0, y);
    }

    // touches belong to the page
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        webView.setOnTouchListener(listener);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Both are set, so the container and the page behind the content show the same colour.
        webView.setBackgroundColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a page that has finished loading is asked to restore, so resizes before the first
        // load do nothing.
        if (ready)
            callbacks.onPageRestore();
    }
}
