/*
 * Subclasses build the popup content; this class shows it in one PopupWindow just below the anchor
 * view and supplies styling helpers that read colours from the project's root config. Only the
 * latest window is tracked: showPopup replaces the reference, so closePopup and setPopupHeight act
 * on that one. The font-size popup maps the zoom range onto a seek bar that starts at 0.
 */
package org.renvaren.app.android.common.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.renvaren.app.android.common.BaseApplication;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.PopupButton;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.layout.ProjectContext;

/**
 * Base of the app's popups: a PopupWindow shown below its anchor view (the toolbar), with buttons and texts
 * styled from the app definition.
 */
public abstract class BasePopup {
    private Activity activity;
    private Project project;
    private View anchorView;
    /**
     * Null until the first showPopup; after that it holds the last window shown, which may already
     * be dismissed.
     */
    private PopupWindow popupWindow = null;

    public BasePopup(Activity activity, Project project, View anchorView) {
        this.activity = activity;
        this.project = project;
        this.anchorView = anchorView;
    }

    // Resource ids of the font-size popup's layout and its seek bar
    protected abstract int getSeekBarId();

    protected abstract int getFontSizeLayoutId();

    protected Activity getActivity() {
        return activity;
    }

    protected ProjectContext getConfig() {
        return project.getRootConfig();
    }

    protected int dpToPx(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    protected int getLayoutDirection() {
        return anchorView.getLayoutDirection();
    }

    protected String localize(String key) {
        return ((BaseApplication) activity.getApplication()).getLocalizedString(key);
    }

    protected int getHighlightColor() {
        // Read from the "highlighting" marker; light grey is used if the colour is missing or
        // unparsable.
        return ColorUtils.parseColor(getConfig().formatMarkerDefault("highlighting", "background-color"), Color.LTGRAY);
    }

    protected int getPopupBackgroundColor() {
        return ColorUtils.parseColor(getConfig().formatMarkerDefault("ui.dialog", "background-color"), Color.WHITE);
    }

    protected void applyStyle(TextView view, Marker marker) {
        FontManager.INSTANCE.applyElementStyleToView(project, view, marker, activity);
    }

    // A button of the given size; in a right-to-left row it goes into a RelativeLayout, otherwise a LinearLayout
    protected PopupButton createButton(int width, int height, int margin, int padding, int layoutDirection) {
        PopupButton button = new PopupButton(activity);
        ViewGroup.MarginLayoutParams params;
        // The params type must suit the parent, so in a right-to-left row the caller must add the
        // button to a RelativeLayout.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL)
            params = new RelativeLayout.LayoutParams(width, height);
        else
            params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        // Keeps labels on one line inside the fixed button size.
        button.setSingleLine();
        return button;
    }

    protected void showPopup(View layout, int width, int height, int gravity) {
        // The popup is focusable, and the non-null transparent background lets a touch outside it
        // dismiss it.
        popupWindow = new PopupWindow(layout, width, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // The y value is the anchor's top on screen plus its height: an anchor at y=80 that is 56
        // px high puts the popup at 136. The horizontal placement comes from the gravity passed
        // in.
        popupWindow.showAtLocation(anchorView, gravity | Gravity.TOP, 0, location[1] + anchorView.getHeight());
    }

    // The font-size popup: its seek bar sets the text size (zoom level) and tells the listener
    public void showFontSizePopup(final OnFontSizeChangedListener listener) {
        View layout = activity.getLayoutInflater().inflate(getFontSizeLayoutId(), null);
        final ProjectContext config = getConfig();
        SeekBar seekBar = (SeekBar) layout.findViewById(getSeekBarId());
        // The bar runs from 0 to max minus min. With zoom 80 to 200, max is 120 and zoom 100 shows
        // as 20; moving the bar to 50 sets zoom 130.
        seekBar.setMax(config.getMaxZoom() - config.getMinZoom());
        seekBar.setProgress(config.getZoomLevel() - config.getMinZoom());
        // The listener is attached after setProgress, so the starting position triggers no change.
        // fromUser is not checked, so later changes made in code also set the zoom.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                config.setZoomLevel(config.getMinZoom() + progress);
                listener.onFontSizeChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        layout.setBackgroundColor(getPopupBackgroundColor());
        showPopup(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
    }

    // (the chapter selector fills its verse tab before its popup shows: the last popup may be closed)
    protected void setPopupHeight(int height) {
        // Only a window that is still showing is resized; otherwise the height is ignored.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.update(popupWindow.getWidth(), height);
    }

    protected void closePopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }
}
