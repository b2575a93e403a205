/*
 * Builds the object handed to a chapter page's scripts as its bridge. Each bridge method posts a
 * task to the activity's UI thread that forwards the call to the ChapterFragment: verse and
 * section-heading positions, a scroll to a vertical range, and the signal that position updates
 * are done.
 */
package org.renvaren.app.android.scripture;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.scripture.chapter.ChapterFragment;

/**
 * Builds the "JsInterface" object the chapter page's scripts call back.
 */
public class ReaderJsInterfaceBuilder {

    public Object build(Activity activity, ChapterFragment fragment) {
        return new ReaderJsInterface(activity, fragment);
    }

    // Calls arrive on the web view's bridge thread: each is handed to the UI thread in order.
    // Positions come from JS as floating point numbers; the fragment reads whole pixels.
    public static class ReaderJsInterface {
        private final Activity activity;
        private final ChapterFragment fragment;

        ReaderJsInterface(Activity activity, ChapterFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        /**
         * The cast truncates toward zero, so 120.9 gives "120" and -0.4 gives "0"; the fragment
         * receives the pixel value as a string.
         */
        private static String toPixels(double value) {
            return Integer.toString((int) value);
        }

        @JavascriptInterface
        public void addVersePosition(final String id, final double yTop, final double yBottom) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.addVersePosition(id, toPixels(yTop), toPixels(yBottom));
                }
            });
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(final String id, final double yTop, final double yBottom) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.addSectionPosition(id, toPixels(yTop), toPixels(yBottom));
                }
            });
        }

        /**
         * Being queued behind the position calls made before it, this clears the scroll lock only
         * after those positions have reached the fragment.
         */
        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.clearScrollLock();
                }
            });
        }

        @JavascriptInterface
        public void scrollToYPos(final double yTop, final double yBottom) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.scrollToVerseRange(toPixels(yTop), toPixels(yBottom));
                }
            });
        }
    }
}
