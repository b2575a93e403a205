/*
 * Gives subclasses shared helpers that work through the hosting activity. They cover screen
 * measures and orientation locks, toasts, alerts, one progress dialog, and dialog and message
 * styling through FontManager with the application's app config. Most helpers call getActivity(),
 * so they work only while the fragment is attached. context is first set on attach and is set
 * again by initialize.
 */
package org.renvaren.app.android.common.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.renvaren.app.android.common.AudioFolderLocator;
import org.renvaren.app.android.common.BaseApplication;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.ContentsView;
import org.renvaren.app.android.common.components.WebViewContainer;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.android.common.utils.DisplayUtils;
import org.renvaren.app.lib.common.AbstractAppConfig;

/**
 * Base of the app's fragments: screen facts, orientation locks, messages and dialogs styled from the app definition,
 * and the views that show the app's pages.
 */
public abstract class BaseFragment extends Fragment {
    protected Context context;
    /**
     * At most one progress dialog is tracked; showProgress replaces any earlier one.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    // Called when the fragment builds its views: the context is the current activity
    protected void initialize() {
        context = getActivity();
    }

    private BaseApplication getBaseApplication() {
        // The cast holds only when the app's Application class is BaseApplication or a subclass of
        // it.
        return (BaseApplication) getActivity().getApplication();
    }

    private AbstractAppConfig getApp() {
        return getBaseApplication().getApp();
    }

    protected int dpToPx(int dp) {
        // Rounded to the nearest pixel: 12 dp is 18 px at density 1.5, and 31.5 rounds up to 32 px
        // at density 2.625.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    protected boolean isPortrait() {
        // For an undefined orientation, both isPortrait and isLandscape return false.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected int getScreenWidth() {
        return DisplayUtils.getScreenWidth(getActivity());
    }

    protected boolean isActionBarVisible() {
        ActionBar actionBar = getActivity().getActionBar();
        // An activity with no action bar counts as having a hidden one.
        return actionBar != null && actionBar.isShowing();
    }

    protected void lockPortrait() {
        // The sensor variants still allow either way up within the locked orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    protected void lockLandscape() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    protected void unlockOrientation() {
        // Unspecified hands the choice of orientation back to the system.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected String getLocalizedString(String key) {
        return getBaseApplication().getLocalizedString(key);
    }

    protected void showMessage(String message) {
        showMessage(message, Toast.LENGTH_SHORT);
    }

    protected void showMessage(String message, int duration) {
        Toast.makeText(getActivity(), message, duration).show();
    }

    // A message in the font and colours of the given style
    protected void showStyledMessage(AbstractAppConfig app, String message, String styleKey) {
        TextView view = new TextView(getActivity());
        // The grey background and white text are set before applyStyleToView runs on the view.
        int padding = dpToPx(12);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextColor(Color.WHITE);
        view.setText(message);
        FontManager.INSTANCE.applyStyleToView(app, view, styleKey, getActivity());
        // A toast with a custom view is always shown for the long duration, whatever the message.
        Toast toast = new Toast(getActivity());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    protected void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // A null listener means the OK button only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        // Styling must be attached before show(), because the work happens in the show listener.
        styleDialog(dialog);
        dialog.show();
    }

    protected void showProgress() {
        // Any earlier dialog is dismissed first, so it is not left on screen with no reference to
        // it.
        hideProgress();
        // The dialog is indeterminate and has no title or message.
        progressDialog = ProgressDialog.show(getActivity(), null, null, true);
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void setDialogTitle(AlertDialog.Builder builder, String title) {
        TextView titleView = new TextView(getActivity());
        int padding = dpToPx(16);
        // There is no bottom padding, so the dialog's message follows the title directly.
        titleView.setPadding(padding, padding, padding, 0);
        titleView.setText(title);
        FontManager.INSTANCE.applyStyleToView(getApp(), titleView, "ui.message-box", getActivity());
        // The size and bold are set after the style is applied, so they override it. Bold is added
        // to the typeface the style chose.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        builder.setCustomTitle(titleView);
    }

    // Dialog background from "ui.dialog", buttons from "ui.dialog.button" (the buttons exist once it is shown)
    protected void styleDialog(final AlertDialog dialog) {
        // The app and the activity are captured now, because onShow runs later.
        final AbstractAppConfig app = getApp();
        final Context dialogContext = getActivity();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                String background = app.getRootConfig().formatMarkerDefault("ui.dialog", "background-color");
                // A missing or unparsable "ui.dialog" background colour falls back to white.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ColorUtils.parseColor(background, Color.WHITE)));
                int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
                for (int which : buttons) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        FontManager.INSTANCE.applyStyleToView(app, button, "ui.dialog.button", dialogContext);
                    }
                }
            }
        });
    }

    protected boolean isOnline() {
        return AudioFolderLocator.isNetworkAvailable(getActivity());
    }

    protected SharedPreferences getPreferences() {
        return getBaseApplication().getPreferences();
    }

    protected DownloadManager getDownloadManager() {
        return (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    protected AssetManager getAssetManager() {
        return getActivity().getAssets();
    }

    // The app (package name) that shared text goes to: none is preset, the user picks
    protected String getShareTarget() {
        return null;
    }

    protected WebViewContainer createWebViewContainer() {
        // Built with the activity context, from which WebViewContainer reaches the application
        // through getApplicationContext.
        return new WebViewContainer(getActivity());
    }

    protected ContentsView createContentsView() {
        return new ContentsView(getActivity());
    }
}
