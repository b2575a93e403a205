/*
 * Provides the shared base for scripture screens. Its getters reach the application's audio
 * controller, timing store, components and current project, and return null or PlaybackState.OFF
 * when the context or controller is absent; display metrics come from the hosting ProjectActivity.
 * It also builds rows of search input buttons from the project's alias groups and styles them from
 * configuration markers. Each button's view id maps back to its alias, so a tap hands that alias's
 * name to onSearchTextSelected. onAttach requires the host activity to implement both listener
 * interfaces, and onDestroy and notifyProjectMissing report to them.
 */
package org.renvaren.app.android.scripture.chapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.AudioFolderLocator;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.ImageCache;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.android.common.components.SearchButton;
import org.renvaren.app.android.common.fragment.BaseFragment;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.android.scripture.ScriptureComponents;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.AudioDownloader;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.android.scripture.audio.TimingStore;
import org.renvaren.app.android.scripture.components.Popup;
import org.renvaren.app.lib.common.settings.AliasGroup;
import org.renvaren.app.lib.common.settings.AliasGroupList;
import org.renvaren.app.lib.common.settings.NameAlias;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.layout.ProjectContext;

public abstract class BaseScriptureFragment extends BaseFragment {
    /**
     * Set directly by setProject or filled lazily by getProject from the application; the config
     * helpers read this field after hasProject has filled it.
     */
    protected Project project;

    /**
     * Host activity cast in onAttach; told by onDestroy when this fragment is destroyed.
     */
    private FragmentDestroyedListener destroyListener;
    /**
     * Host activity cast in onAttach; asked by notifyProjectMissing to reload when no project is
     * available.
     */
    private ReloadListener reloadListener;
    /**
     * Aliases in button-creation order, so the alias at index i belongs to the button whose view
     * id is i + 1; bindButtonClick depends on this pairing.
     */
    private List<NameAlias> buttonAliases;
    private Popup busyIndicator = null;
    /**
     * Buttons in the same order as buttonAliases; null until populateSearchButtons first builds
     * buttons, so updateSearchButtons does nothing before then.
     */
    private List<TextView> searchButtons = null;
    /**
     * Resolved afresh on every populateSearchButtons call and reused by updateSearchButtons when
     * restyling.
     */
    private Typeface buttonTypeface = null;

    /**
     * The project's current chapter, or null when no project can be obtained; hasProject goes
     * through getProject, which may first load the project from the application.
     */
    protected Verse getStartReference() {
        return (hasProject() ? project.getCurrentChapter() : null);
    }

    protected AudioController getAudioController() {
        ScriptureApp app = getScriptureApp();
        return (app != null ? app.getAudioController() : null);
    }

    protected MediaPlayer getMediaPlayer() {
        AudioController audioController = getAudioController();
        return (audioController != null ? audioController.getMediaPlayer() : null);
    }

    protected MediaPlayer getSecondaryMediaPlayer() {
        AudioController audioController = getAudioController();
        return (audioController != null ? audioController.getSecondaryMediaPlayer() : null);
    }

    protected TimingStore getTimingStore() {
        ScriptureApp app = getScriptureApp();
        return (app != null ? app.getTimingStore() : null);
    }

    /**
     * Reports PlaybackState.OFF rather than null when there is no controller, so callers can
     * compare states without a null check; isPlaying relies on this.
     */
    protected PlaybackState getPlayState() {
        AudioController audioController = getAudioController();
        return (audioController != null ? audioController.getPlayState() : PlaybackState.OFF);
    }

    protected PlaybackState getAutoPlayState() {
        AudioController audioController = getAudioController();
        return (audioController != null ? audioController.getAutoPlayState() : PlaybackState.OFF);
    }

    protected boolean isPlaying() {
        return (getPlayState() == PlaybackState.PLAYING);
    }

    protected boolean isAudioAvailable() {
        AudioController audioController = getAudioController();
        return (audioController != null && audioController.isAudioAvailable());
    }

    protected void playAudio() {
        AudioController audioController = getAudioController();
        if (audioController != null) {
            audioController.play();
        }
    }

    protected void stopAudio() {
        AudioController audioController = getAudioController();
        if (audioController != null) {
            audioController.stop();
        }
    }

    /**
     * isPortraitMode and isLandscapeMode both return false while the fragment is detached, so they
     * are not simple negations of each other.
     */
    protected boolean isPortraitMode() {
        ProjectActivity activity = (ProjectActivity) getActivity();
        return (activity != null && activity.isPortraitMode());
    }

    protected boolean isLandscapeMode() {
        ProjectActivity activity = (ProjectActivity) getActivity();
        return (activity != null && !activity.isPortraitMode());
    }

    /**
     * Returns 0 when detached; the metric getters below cast and call the activity directly, so
     * they need the fragment attached to a ProjectActivity.
     */
    protected int getDisplayWidth() {
        ProjectActivity activity = (ProjectActivity) getActivity();
        return (activity != null ? activity.getDisplayWidth() : 0);
    }

    protected int getRealDisplayWidth() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.getRealDisplayWidth();
    }

    protected int getDisplayHeight() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.getDisplayHeight();
    }

    protected int getContentWidth() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.getContentWidth();
    }

    protected int getActionBarHeight() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.getActionBarHeight();
    }

    protected boolean isActionBarShowing() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.isActionBarShowing();
    }

    protected boolean isStatusBarShowing() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.isStatusBarShowing();
    }

    protected int getStatusBarHeight() {
        final ProjectActivity activity = (ProjectActivity) getActivity();
        return activity.getStatusBarHeight();
    }

    /**
     * Keeps only the newest popup, so hideBusyIndicator dismisses the one shown last.
     */
    protected void showBusyIndicator() {
        busyIndicator = Popup.show(getActivity());
    }

    protected void hideBusyIndicator() {
        if (busyIndicator != null)
            busyIndicator.dismiss();
    }

    /**
     * Hook for subclasses that receives the unescaped alias name of a tapped search button; it
     * does nothing here.
     */
    protected void onSearchTextSelected(final String searchText) {
    }

    /**
     * Restyles every created button with the ui.search.buttons section and the cached typeface.
     */
    protected void updateSearchButtons() {
        if (searchButtons != null) {
            for (TextView button : searchButtons)
                styleTextView(button, "ui.search.buttons", buttonTypeface);
        }
    }

    /**
     * Subclasses return true to lay each button row out in a RelativeLayout filled right to left
     * instead of a horizontally scrolling LinearLayout.
     */
    protected boolean useRelativeLayout() {
        return false;
    }

    /**
     * Reads a numeric marker value and converts it from dp to pixels. A parsed value of zero or
     * less falls back to the default, so a width setting of 0 yields dpToPx(30). A project must be
     * loaded, since the config comes from getProjectConfig.
     */
    protected int readIntSetting(String controlKey, String settingKey, int defaultValue) {
        ProjectContext context = getProjectConfig();
        String settingStr = context.getMarkerValue(controlKey, settingKey);
        int result = StringUtils.parseNumber(settingStr);
        if (result <= 0)
            result = defaultValue;
        return dpToPx(result);
    }

    /**
     * On an empty container, builds one row per alias group and one button per alias. Later calls
     * leave the views in place and only restyle them. Nothing is built or styled when the project
     * has no input buttons or the container is null.
     */
    protected void populateSearchButtons(LinearLayout searchInputButtons) {
        AliasGroupList searchLists = getProject().getRootConfig().getInputButtons();
        boolean useRelative = useRelativeLayout();
        buttonTypeface = FontManager.INSTANCE.getTypefaceForStyle(getScriptureApp(), getProject(), "ui.search.buttons");

        if (searchLists != null && searchInputButtons != null) {
            // Margins and padding are fixed at 2 dp and 1 dp; the width and height defaults are in
            // dp because readIntSetting converts them.
            int buttonMargins = dpToPx(2);
            int buttonPadding = dpToPx(1);
            int defaultButtonWidth = 30;
            int defaultButtonHeight = 35;
            final int buttonWidth = readIntSetting("ui.search.buttons", "width", defaultButtonWidth);
            final int buttonHeight = readIntSetting("ui.search.buttons", "height", defaultButtonHeight);
            // Forces left-to-right so the row order and the RelativeLayout right/left rules are
            // not mirrored under a right-to-left locale.
            ViewCompat.setLayoutDirection(searchInputButtons, View.LAYOUT_DIRECTION_LTR);

            // The child-count check keeps repeated calls from adding duplicate rows and from
            // replacing the alias list that click lookups use.
            if (searchInputButtons.getChildCount() == 0) {
                buttonAliases = new ArrayList<NameAlias>();
                searchButtons = new ArrayList<TextView>();
                // View ids count up from 1 across all groups, not per group; with groups of 3 and
                // 2 aliases the ids are 1 to 5, and id 4 maps to buttonAliases index 3.
                int id = 1;

                // Create groups
                for (AliasGroup group : searchLists) {
                    ViewGroup buttonRow = null;
                    // Linear mode wraps each row in its own HorizontalScrollView so a long row
                    // scrolls sideways.
                    if (!useRelative) {
                        HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
                        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        searchInputButtons.addView(scrollView);

                        LinearLayout rowLayout = new LinearLayout(getActivity());
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        scrollView.addView(rowLayout);

                        buttonRow = rowLayout;
                    }
                    else {
                        // Relative mode gives each row full width so the first button can pin to
                        // its right edge.
                        RelativeLayout rowLayout = new RelativeLayout(getActivity());
                        rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        searchInputButtons.addView(rowLayout);

                        buttonRow = rowLayout;
                    }

                    SearchButton previousButton = null;

                    // Create the buttons for each group
                    for (NameAlias alias : group.getAliases()) {
                        // The displayed text is the unescaped alias; the name sent to search is
                        // unescaped separately on click.
                        SearchButton button = createSearchButton(buttonWidth, buttonHeight, buttonMargins, buttonPadding, useRelative);
                        button.setText(StringUtils.unescape(alias.getAlias()));
                        button.setId(id++);

                        // The first button in a row aligns to the parent's right and each later
                        // one sits left of the previous, so aliases read right to left. LEFT_OF
                        // refers to the previous button's id, which was assigned before this
                        // button was placed.
                        if (useRelative) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)button.getLayoutParams();
                            if (previousButton == null)
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            else
                                layoutParams.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
                        }

                        buttonRow.addView(button);
                        // Both lists grow together here, keeping list index i paired with view id
                        // i + 1.
                        bindButtonClick(button);
                        buttonAliases.add(alias);
                        searchButtons.add(button);
                        previousButton = button;
                    }
                }
            }

            // Runs on every call, so a changed typeface or colours reach existing buttons. It also
            // replaces the search-input-buttons styling applied in createSearchButton with the
            // ui.search.buttons section.
            updateSearchButtons();
        }
    }

    /**
     * Applies the section's typeface, then a text colour (default opaque grey 0xff888888) and a
     * rounded background (default opaque white). The stroke uses the fill colour, so no separate
     * border shows. setBackground exists only from Jelly Bean, hence the fallback to
     * setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    protected void styleTextView(TextView view, String sectionName, Typeface typeface) {
        FontManager.INSTANCE.applyStyleTypefaceToView(project, view, sectionName, typeface);
        ProjectContext config = project.getRootConfig();
        int textColor = ColorUtils.parseColor(config.formatMarkerDefault(sectionName, "color"), 0xff888888);
        view.setTextColor(textColor);
        int bgColor = ColorUtils.parseColor(config.formatMarkerDefault(sectionName, "background-color"), 0xffffffff);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(5f);
        gradientDrawable.setStroke(1, bgColor);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(gradientDrawable);
        else
            view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Gives the button layout params matching its row type, because the relative branch in
     * populateSearchButtons casts them to RelativeLayout.LayoutParams to add placement rules. Text
     * is single-line and centred both ways.
     */
    private SearchButton createSearchButton(int buttonWidth, int buttonHeight, int buttonMargins, int buttonPadding, boolean useRelative) {
        SearchButton button = new SearchButton(context);

        ViewGroup.MarginLayoutParams layoutParams;
        if (!useRelative) {
            layoutParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
            layoutParams.setMargins(buttonMargins, buttonMargins, buttonMargins, buttonMargins);
        }
        else {
            layoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            layoutParams.setMargins(buttonMargins, buttonMargins, buttonMargins, buttonMargins);
        }

        button.setLayoutParams(layoutParams);
        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        button.setSingleLine();

        button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        styleTextView(button, "search-input-buttons", buttonTypeface);

        return button;
    }

    /**
     * Finds the alias from the clicked view's id, so ids and buttonAliases must stay paired as
     * populateSearchButtons built them. The alias name, not its displayed text, is unescaped and
     * passed on.
     */
    private void bindButtonClick(SearchButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int buttonId = v.getId();
                String searchText = buttonAliases.get(buttonId - 1).getName();
                searchText = StringUtils.unescape(searchText);
                onSearchTextSelected(searchText);
            }
        });
    }

    /**
     * Replaces the selected range with the new text and puts the cursor right after it; with no
     * range selected, start equals end and the text is simply inserted. For "abcd" with selection
     * 1 to 3 and insert "X", the result is "aXd" with the cursor at 2.
     */
    protected void insertText(String insertText, EditText editText) {
        String fullText = editText.getText().toString();
        int startPosition = editText.getSelectionStart();
        editText.setText(fullText.substring(0, startPosition) + insertText + fullText.substring(editText.getSelectionEnd()));
        editText.setSelection(startPosition + insertText.length());
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Uses the older text clipboard before Honeycomb and a plain-text ClipData from Honeycomb on.
     * It returns true only when no exception was thrown; any exception becomes a false result.
     */
    @SuppressLint("NewApi")
    public boolean copyToClipboard(Context context, String text) {
        boolean ok = false;

        try{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }

            ok = true;
        } catch(Exception ex){}

        return ok;
    }

    // Events

    @Override
    public void onAttach(Activity activity) {
        // Both casts throw a ClassCastException naming the activity, so a host lacking either
        // interface fails at attach time rather than at first use.
        super.onAttach(activity);

        try {
            destroyListener = (FragmentDestroyedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentDestroyedListener");
        }

        try {
            reloadListener = (ReloadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNeedToReloadLibraryListener");
        }
    }

    @Override
    public void onDestroy() {
        // The listener is told after the base cleanup; destroyListener comes from onAttach, so the
        // fragment must have been attached.
        super.onDestroy();
        destroyListener.onFragmentDestroyed(this);
    }

    // Listeners

    public interface FragmentDestroyedListener {
        void onFragmentDestroyed(BaseScriptureFragment fragment);
    }

    public interface ReloadListener {
        void onProjectNotLoaded();
    }

    // Services, facades, add-ins, helpers and stuff

    protected ScriptureApp getScriptureApp() {
        // Returns null while the context field is unset; otherwise it casts the application
        // context, so the application object must be a ScriptureApp.
        return (context != null ? (ScriptureApp)context.getApplicationContext() : null);
    }

    /**
     * This getter and the three after it have no null checks and need an attached fragment.
     */
    protected ScriptureComponents getComponents() {
        return getScriptureApp().getComponents();
    }

    protected AudioDownloader getAudioDownloader() {
        return getComponents().getAudioDownloader();
    }

    protected AudioFolderLocator getAudioFolderLocator() {
        return getComponents().getAudioFolderLocator();
    }

    protected ImageCache getImageCache() {
        return getComponents().getImageCache();
    }

    /**
     * Caches the application's project in the field on first success. While the application or its
     * project is unavailable, it keeps returning null and tries again on the next call.
     */
    protected Project getProject() {
        if (project == null) {
            project = (getScriptureApp() != null ? getScriptureApp().getProject() : null);
        }
        return project;
    }

    protected boolean hasProject() {
        return (getProject() != null);
    }

    /**
     * Asks the host to reload only when no project can be found, even after retrying the
     * application.
     */
    protected void notifyProjectMissing() {
        if (!hasProject()) {
            reloadListener.onProjectNotLoaded();
        }
    }

    /**
     * Null when there is no project; getConfigSettings and readIntSetting call methods on this
     * result directly.
     */
    protected ProjectContext getProjectConfig() {
        return (hasProject() ? project.getRootConfig() : null);
    }

    protected PreferenceMap getConfigSettings() {
        ProjectContext config = getProjectConfig();
        return config.getPreferences();
    }

    protected Document getProjectBook() {
        return (hasProject() ? project.getCurrentBook() : null);
    }
}
