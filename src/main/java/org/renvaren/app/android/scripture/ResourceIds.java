/*
 * Copies generated R ids into three nested holders, for layouts, views and styles. Callers such as
 * ViewPagerAdapter can then write ResourceIds.ViewIds.scrollView1 instead of using R directly.
 * Each field simply holds the matching R value.
 */
package org.renvaren.app.android.scripture;

// The app's resource ids (R) under the names the popups and dialogs use.
public final class ResourceIds {

    public static final class LayoutIds {
        public static final int popup_select = R.layout.popup_select;
        public static final int popup_select_tabs = R.layout.popup_select_tabs;
        public static final int popup_fontsize = R.layout.popup_fontsize;
        public static final int dialog_footnote = R.layout.dialog_footnote;
        public static final int fragment_contents = R.layout.fragment_contents;
    }

    /**
     * scrollView1 and scrollView2 are the pages that ViewPagerAdapter shows, in that order, as its
     * two tabs.
     */
    public static final class ViewIds {
        public static final int insideView = R.id.insideView;
        public static final int scrollView = R.id.scrollView;
        public static final int rows = R.id.rows;
        public static final int tabs = R.id.tabs;
        public static final int pager = R.id.pager;
        public static final int scrollView1 = R.id.scrollView1;
        public static final int rows1 = R.id.rows1;
        public static final int scrollView2 = R.id.scrollView2;
        public static final int rows2 = R.id.rows2;
        public static final int seekBar1 = R.id.seekBar1;
    }

    /**
     * The only entry is a style id taken from R.style.
     */
    public static final class AnimationIds {
        public static final int dialog_animation_fade = R.style.dialog_animation_fade;
    }
}
