/*
 * Runs the app's whole interface in one activity. At start it loads the project if the application
 * does not already hold it, applies the saved settings, and then puts a contents, reader or
 * settings fragment into the content area, replacing whatever is there. The three fragment fields
 * mirror what the fragment manager holds: onAttachFragment sets them after a restart,
 * onFragmentDestroyed clears them, and the reader callbacks check bookFragment for null before
 * passing an event on. Navigation goes through goToReference, which records the current book,
 * chapter and target verse on the project and then either refreshes the open reader or shows a new
 * one. The menu depends on which fields are set, so each change of screen calls
 * invalidateOptionsMenu.
 */
package org.renvaren.app.android.common;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.util.List;
import java.util.Locale;

import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.OnTextChangedListener;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.android.scripture.audio.AudioEventListener;
import org.renvaren.app.android.scripture.chapter.BaseScriptureFragment;
import org.renvaren.app.android.scripture.chapter.BookFragment;
import org.renvaren.app.android.scripture.chapter.ChapterFragment;
import org.renvaren.app.android.scripture.chapter.ContentsFragment;
import org.renvaren.app.android.scripture.chapter.FootnoteDialogFragment;
import org.renvaren.app.android.scripture.chapter.SettingsFragment;
import org.renvaren.app.android.scripture.popup.SelectorPopup;
import org.renvaren.app.lib.annotation.Annotation;
import org.renvaren.app.lib.annotation.AnnotationHtmlWriter;
import org.renvaren.app.lib.annotation.AnnotationList;
import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.settings.LayoutDirection;
import org.renvaren.app.lib.contents.Contents;
import org.renvaren.app.lib.contents.ContentsItem;
import org.renvaren.app.lib.contents.LaunchAction;
import org.renvaren.app.lib.core.words.Match;
import org.renvaren.app.lib.core.words.TermList;
import org.renvaren.app.lib.document.ChapterRecord;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Document2;
import org.renvaren.app.lib.document.DocumentRef;
import org.renvaren.app.lib.document.ExtendedEntry;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.layout.ProjectContext;

/**
 * The app's one activity: shows the contents screen or the book reader, and passes the events of
 * its fragments and popups on to the fragment or popup that does the work.
 */
public class ProjectActivity extends FragmentActivity implements
        BaseScriptureFragment.FragmentDestroyedListener, BaseScriptureFragment.ReloadListener,
        ContentsFragment.ContentsListener, OnScreenTapListener, OnFontSizeChangedListener, OnTextChangedListener,
        ChapterFragment.OnScrollPositionChangedListener, ChapterFragment.OnPageLoadedListener,
        ChapterFragment.OnVerseSelectedListener, ChapterFragment.OnLayoutListener, ChapterFragment.SelectedTextListener,
        FootnoteDialogFragment.FootnoteListener, AudioEventListener, ViewPager.OnPageChangeListener, SelectorPopup.OnSelectListener,
        SettingsFragment.SettingsListener {
    /**
     * Menu item ids. The book, chapter, edit, text-size and audio items exist only while a reader
     * is attached and settings are closed.
     */
    private static final int MENU_BOOK = 1;
    private static final int MENU_CHAPTER = 2;
    private static final int MENU_EDIT = 3;
    private static final int MENU_FONT_SIZE = 4;
    private static final int MENU_AUDIO = 5;
    private static final int MENU_SETTINGS = 6;
    /**
     * With three themes the theme items take ids 10, 11 and 12, clear of ids 1 to 6.
     * onOptionsItemSelected maps an id back by subtracting 10, so id 11 gives "Sepia".
     */
    private static final int MENU_THEME = 10;   // + the theme's index
    // the colour themes of the app definition's colours
    private static final String[] THEMES = { "Normal", "Sepia", "Dark" };

    /**
     * Each field holds the attached fragment of that kind, or null. They are set when a fragment
     * is created here or reattached, and cleared in onFragmentDestroyed; showContents also drops
     * bookFragment.
     */
    private BookFragment bookFragment = null;
    private ContentsFragment contentsFragment = null;
    private SettingsFragment settingsFragment = null;
    /**
     * Made on first use by getSelectorPopup and then reused.
     */
    private SelectorPopup selectorPopup = null;

    // Copies the saved preferences into the loaded project
    private static class ProjectSettingsLoader extends SettingsLoader {
        ProjectSettingsLoader(Context context) {
            super(context);
        }

        /**
         * The context is cast to BaseApplication, so the loader must be given the application, as
         * applySettings does; an activity context would fail the cast.
         */
        @Override
        protected AbstractAppConfig getApp() {
            return ((BaseApplication) context).getApp();
        }

        void apply() {
            loadPreferences();
            SharedPreferences prefs = getPreferences();
            loadInterfaceLanguage(prefs);
            loadLayoutDirection(prefs);
            // the text size and colour theme last chosen; the text size starts as the body style's
            AppState config = getRootConfig();
            // With no saved "font-size", the zoom starts at the body style's font-size marker: a
            // body size of 20 gives zoom 20. onFontSizeChanged writes the same key.
            config.setZoomLevel(prefs.getInt("font-size", config.getMarkerInt("body", "font-size")));
            // With no saved theme, the current theme is passed back, so nothing changes.
            // setColorTheme writes this key.
            config.setTheme(prefs.getString("color-theme", config.getTheme()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application keeps the project across activity instances, so the definition is read
        // only when no project is loaded yet.
        if (getProject() == null) {
            getScriptureApp().loadProject(ScriptureApp.APP_DEFINITION_FILE);
        }
        // A second null means the definition could not be read. The activity shows a message and
        // closes rather than run without a project, since the later methods read getProject().
        if (getProject() == null) {
            Toast.makeText(this, "The app definition could not be read", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        applySettings();
        // On a restart the fragment manager restores the screen and onAttachFragment relinks the
        // fields. So a start screen is put in only on a fresh start; doing it on a restart would
        // replace the restored screen.
        if (savedInstanceState == null) {
            showStartScreen();
        }
    }

    // The fragment manager restores the fragments, the one in sight and those on the back stack, after a restart
    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        // Only framework fragments arrive here, matching getFragmentManager, which every
        // transaction in this class uses. Any other fragment type leaves the fields unchanged.
        if (fragment instanceof BookFragment) {
            bookFragment = (BookFragment) fragment;
        } else if (fragment instanceof ContentsFragment) {
            contentsFragment = (ContentsFragment) fragment;
        } else if (fragment instanceof SettingsFragment) {
            settingsFragment = (SettingsFragment) fragment;
        }
    }

    private ScriptureApp getScriptureApp() {
        return (ScriptureApp) getApplication();
    }

    private Project getProject() {
        return getScriptureApp().getProject();
    }

    private void applySettings() {
        // The loader runs first because the layout direction and bar colours read the config
        // values it has just set.
        new ProjectSettingsLoader(getApplication()).apply();
        applyLayoutDirection();
        applyBarColors();
    }

    // The action bar and status bar in the colours of the theme
    private void applyBarColors() {
        // The colours come from the theme's ui.bar markers, with dark grey and black as the
        // fallbacks given to parseColor.
        ProjectContext config = getProject().getRootConfig();
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(
                    ColorUtils.parseColor(config.formatMarkerDefault("ui.bar.action", "background-color"), Color.DKGRAY)));
        }
        getWindow().setStatusBarColor(
                ColorUtils.parseColor(config.formatMarkerDefault("ui.bar.status", "background-color"), Color.BLACK));
    }

    // A colour theme was chosen: it is kept, and the bars and pages take its colours
    private void setColorTheme(String theme) {
        getProject().getRootConfig().setTheme(theme);
        // Stored under "color-theme", the key ProjectSettingsLoader reads at start. After that the
        // bars and any attached reader or contents screen take the new colours.
        getScriptureApp().getPreferences().edit().putString("color-theme", theme).apply();
        applyBarColors();
        if (bookFragment != null) {
            bookFragment.updateColors();
        }
        if (contentsFragment != null) {
            contentsFragment.applyBackgroundColor();
        }
    }

    // Lays the app out in the direction the settings ask for; the fragments and page HTML read it back
    private void applyLayoutDirection() {
        LayoutDirection direction = getProject().getRootConfig().getLayoutDirection();
        boolean rtl;
        switch (direction) {
            case LEFT_TO_RIGHT:
                rtl = false;
                break;
            case RIGHT_TO_LEFT:
                rtl = true;
                break;
            case FROM_TEXT:
                Project2 collection = getProject().getReferenceSource();
                // FROM_TEXT follows the reference collection; with no reference collection the
                // layout is left to right.
                rtl = (collection != null && collection.isRightToLeft());     // right-to-left text
                break;
            default:
                // Any other setting follows the default interface language: a language whose
                // locale lays out right to left gives RTL.
                Locale locale = new Locale(getProject().getRootConfig().getTranslations().getDefaultLanguage());
                rtl = (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL);
                break;
        }
        // Set on the decor view so the whole window is mirrored, not just the content area.
        getWindow().getDecorView().setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Stored as 1 for right to left and 0 for left to right.
        getProject().getRootConfig().getPrefStore().setInt("current-layout-direction", rtl ? 1 : 0);
    }

    private void showStartScreen() {
        Contents contents = getProject().getContents();
        // The contents screen comes first only when it has a screen with items and the launch
        // action asks for it always. Otherwise the reader opens at the saved book and chapter.
        if (contents.hasScreenWithItems() && contents.getLaunchAction() == LaunchAction.ALWAYS_SHOW_CONTENTS) {
            showContents(contents.getFirstScreen().getKey());
        } else {
            Document book = getProject().getCurrentBook();
            // With no saved book, the reader starts at the reference collection's first book,
            // which is recorded as current.
            if (book == null) {
                book = getProject().getReferenceSource().getFirstBook();
                getProject().setCurrentBook(book);
            }
            // With no current chapter, the book is opened through the components first and its
            // first visible chapter becomes current, so the reader has a page to show.
            if (getProject().getCurrentChapter() == null) {
                getScriptureApp().getComponents().openBook(getProject().getCollection(book), book);
                getProject().setCurrentChapter(getProject().getVisibleChapters(book).get(0));
            }
            // Not added to the back stack, so back from this first screen goes on to the later
            // checks of onBackPressed instead of popping to an empty content area.
            showBook(book, false);
        }
    }

    private void showContents(String screenId) {
        // The replace removes any reader, so its field is dropped at once instead of waiting for
        // onFragmentDestroyed. The menu is then rebuilt without the book items.
        bookFragment = null;
        contentsFragment = ContentsFragment.newInstance(screenId);
        getFragmentManager().beginTransaction().replace(android.R.id.content, contentsFragment).commit();
        invalidateOptionsMenu();
    }

    // The settings screen covers the screen it was opened from; back returns to that screen
    private void showSettings() {
        settingsFragment = new SettingsFragment();
        // On the back stack, so popping it brings back the screen it covered.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).addToBackStack(null).commit();
        invalidateOptionsMenu();
    }

    private void showBook(Document book, boolean addToBackStack) {
        // Each call makes a new reader for the book in place of the current screen. Only with
        // addToBackStack true can back return to the screen before, and every call in this class
        // passes false.
        bookFragment = BookFragment.newInstance(book.getBookId());
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(android.R.id.content, bookFragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        invalidateOptionsMenu();
    }

    // Moves the reader to a chapter (0 = introduction) and verse of a book, opening the book if needed
    private void goToReference(Project2 collection, Document book, int chapterNumber, String verseId) {
        // A null collection or book, such as a glossary or book abbreviation that is not found,
        // leaves the reader where it is.
        if (collection == null || book == null) {
            return;
        }
        getScriptureApp().getComponents().openBook(collection, book);
        // Compared by book id against the open reader, and before setCurrentBook changes the
        // project.
        boolean sameBook = (bookFragment != null && book.getBookId().equals(bookFragment.getBookId()));
        getProject().setCurrentBook(book);
        getProject().setCurrentChapter(book.getPage(chapterNumber));
        // The target verse is stored on the project for the reader; it is an empty string when no
        // verse is given.
        getProject().setGoToReference(verseId != null ? verseId : "");
        // In the same book, the open reader keeps its fragment, refreshes its pages and scrolls to
        // the verse if one is given. A different book gets a new reader.
        if (sameBook) {
            bookFragment.refreshPages();
            if (verseId != null) {
                bookFragment.goToElement(verseId, true);
            }
            invalidateOptionsMenu();
        } else {
            showBook(book, false);
        }
    }

    private void goToReference(Project2 collection, VerseRef ref) {
        // A reference with no prefix stays in the given collection. A prefix names another
        // collection of the project; an unknown prefix gives null, and the link does nothing.
        Project2 target = (TextUtils.isEmpty(ref.getPrefix()) ? collection : getProject().getProject(ref.getPrefix()));
        if (target != null) {
            // Verse ids are "v" plus the number, so a reference starting at verse 16 scrolls to
            // "v16". A reference without a verse start just opens the chapter.
            goToReference(target, target.findBookByAbbreviation(ref.getBook()), ref.getChapter(),
                    ref.hasVerseStart() ? "v" + ref.getVerseStart() : null);
        }
    }

    // Moves to the chapter before or after the current one in the current book
    private void goToNeighbourChapter(int step) {
        Document book = getProject().getCurrentBook();
        List<Verse> chapters = getProject().getVisibleChapters(book);
        // indexOf gives -1 when the current chapter is not among the visible ones. Then step 1
        // gives index 0, the first visible chapter, while step -1 gives -2, which the range check
        // drops. At the last chapter, step 1 gives chapters.size(), which is dropped too.
        int index = chapters.indexOf(getProject().getCurrentChapter()) + step;
        if (index >= 0 && index < chapters.size()) {
            // The chapter number passed on is the one the entry's getVerse() returns.
            goToReference(getProject().getCollection(book), book, chapters.get(index).getVerse(), null);
        }
    }

    private SelectorPopup getSelectorPopup() {
        // Created once, anchored on the content view and given the activity's fragment manager.
        if (selectorPopup == null) {
            selectorPopup = new SelectorPopup(this, getProject(), findViewById(android.R.id.content));
            selectorPopup.setFragmentManager(getFragmentManager());
        }
        return selectorPopup;
    }

    private void showPopupText(String html, Document2 notes) {
        // The HTML fragment is wrapped in a full page that declares UTF-8 and puts the body in the
        // "footnote" class.
        getSelectorPopup().showFootnote("<html><head><meta charset=\"utf-8\" /></head><body class=\"footnote\">"
                + html + "</body></html>", notes);
    }

    private void showEntry(ExtendedEntry entry, Document2 notes) {
        if (entry != null) {
            // The entry's title is what the popup shows. A null entry, for example an index with
            // no entry, shows nothing.
            showPopupText(entry.getTitle(), notes);
        }
    }

    // The note as the library renders it: its reference and text
    private void showNote(Annotation note) {
        Verse chapter = getProject().getCurrentChapter();
        getSelectorPopup().showFootnote(new AnnotationHtmlWriter(getProject()).renderAnnotation(note),
                chapter != null ? chapter.getNotes() : new Document2());
    }

    // Menu: the current book and chapter, which open the book and chapter selectors

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The book items appear only while a reader is attached and the settings screen is not
        // open.
        Document book = (bookFragment != null && settingsFragment == null ? getProject().getCurrentBook() : null);
        if (book != null) {
            Verse chapter = getProject().getCurrentChapter();
            menu.add(Menu.NONE, MENU_BOOK, 0, book.getName()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Shows the localized introduction symbol when no chapter is current or the chapter is
            // the introduction; otherwise the chapter's verse string.
            String chapterText = (chapter == null || chapter.isIntroduction()
                    ? getScriptureApp().getLocalizedString("Chapter_Introduction_Symbol") : chapter.getVerseString());
            menu.add(Menu.NONE, MENU_CHAPTER, 1, chapterText).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_EDIT, 2, getScriptureApp().getLocalizedString("Menu_Edit"));
            menu.add(Menu.NONE, MENU_FONT_SIZE, 3, getScriptureApp().getLocalizedString("Menu_Text_Size"));
            if (book.hasAudio()) {
                // Order values: edit 2, text size 3, themes 4 to 6, audio 7, settings 8. With
                // three themes, audio and settings therefore come after the theme items.
                menu.add(Menu.NONE, MENU_AUDIO, 4 + THEMES.length, getScriptureApp().getLocalizedString("Menu_Audio"));
            }
        }
        // The theme items are added on every screen, including contents and settings.
        for (int i = 0; i < THEMES.length; i++) {
            menu.add(Menu.NONE, MENU_THEME + i, 4 + i, THEMES[i]);
        }
        // Settings is offered only when the definition has settings and the settings screen is not
        // already open.
        if (settingsFragment == null && getProject().getRootConfig().hasSettings()) {
            menu.add(Menu.NONE, MENU_SETTINGS, 5 + THEMES.length, getScriptureApp().getLocalizedString("Menu_Settings"));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BOOK:
                getSelectorPopup().showBookSelector(false, 0);
                return true;
            case MENU_CHAPTER:
                getSelectorPopup().showChapterSelector(0);
                return true;
            case MENU_EDIT:
                // the book's pages are made again: the current chapter's page opens in the USFM editor
                getProject().setInitialNavigation(true);
                showBook(getProject().getCurrentBook(), false);
                return true;
            case MENU_SETTINGS:
                showSettings();
                return true;
            case MENU_FONT_SIZE:
                getSelectorPopup().showFontSizePopup(this);
                return true;
            case MENU_AUDIO:
                // audio on or off: the audio bar shows (none for a chapter without audio) or hides
                getScriptureApp().getAudioController().setEnabled(!getScriptureApp().getAudioController().isEnabled());
                // The audio item is added only while bookFragment is set.
                bookFragment.stopPlayback();
                return true;
            default:
                // Ids 10 to 12 map to THEMES[0] to THEMES[2]; any other id goes to the default
                // handling.
                if (item.getItemId() >= MENU_THEME && item.getItemId() < MENU_THEME + THEMES.length) {
                    setColorTheme(THEMES[item.getItemId() - MENU_THEME]);
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is tried in a fixed order: settings, reader, contents history, back stack, reader
        // to contents, then the platform default. While settings are open, only the first step
        // runs.
        if (settingsFragment != null) {
            // When the settings fragment does not take back itself, popping the back stack returns
            // to the screen settings were opened from.
            if (!settingsFragment.handleBackPressed()) {
                getFragmentManager().popBackStack();
            }
            return;
        }
        if (bookFragment != null && bookFragment.handleBackPressed()) {
            return;
        }
        // While the application has contents history, back steps through earlier contents screens
        // instead of leaving them.
        if (contentsFragment != null && contentsFragment.isVisible() && getScriptureApp().hasContentsHistory()) {
            contentsFragment.showPreviousScreen();
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();    // closes the footnote popup (its transaction is on the back stack)
            return;
        }
        // Back from the reader goes to a contents screen only when the project shows a back
        // button; otherwise the platform default applies.
        if (bookFragment != null && getProject().showsBackButton()) {
            // back from the reader: the contents screen it was opened from, or the first
            showContents(getScriptureApp().hasContentsHistory() ? getScriptureApp().popContentsScreen()
                    : getProject().getContents().getFirstScreen().getKey());
            return;
        }
        super.onBackPressed();
    }

    // Sizes, as ChapterFragment lays out its images: the available screen area and what takes part of it

    // Portrait orientation (panes and border images are stacked top to bottom)
    public boolean isPortraitMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics leaves out system decorations such as the navigation bar, unlike the
        // getRealSize used by getRealDisplayWidth.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    // Available width
    public int getDisplayWidth() {
        return getDisplayMetrics().widthPixels;
    }

    // Available height
    public int getDisplayHeight() {
        return getDisplayMetrics().heightPixels;
    }

    // Full width when the bars are hidden (the navigation bar too)
    public int getRealDisplayWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        return size.x;
    }

    public int getContentWidth() {
        // The view's width is 0 until the content area has been laid out.
        return findViewById(android.R.id.content).getWidth();
    }

    // Height of the action bar, taken from the height when it shows (the theme's: pages are made before it is laid out)
    public int getActionBarHeight() {
        TypedValue size = new TypedValue();
        // Resolves actionBarSize from the activity's theme and converts it to pixels; returns 0 if
        // the theme does not define it.
        return getTheme().resolveAttribute(android.R.attr.actionBarSize, size, true)
                ? TypedValue.complexToDimensionPixelSize(size.data, getResources().getDisplayMetrics()) : 0;
    }

    // The action bar shows
    public boolean isActionBarShowing() {
        ActionBar actionBar = getActionBar();
        return (actionBar != null && actionBar.isShowing());
    }

    // The status bar shows
    public boolean isStatusBarShowing() {
        // onEnterFullScreen sets this flag and onExitFullScreen clears it.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    // Height of the status bar, taken from the height when it shows
    public int getStatusBarHeight() {
        // The system dimension is looked up by name; an id of 0 means it is not defined, so the
        // height is 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (id != 0 ? getResources().getDimensionPixelSize(id) : 0);
    }

    // BaseScriptureFragment

    @Override
    public void onFragmentDestroyed(BaseScriptureFragment fragment) {
        // Compared by reference, so a fragment that is no longer held in a field changes nothing.
        if (fragment == bookFragment) {
            bookFragment = null;
        } else if (fragment == contentsFragment) {
            contentsFragment = null;
        } else if (fragment == settingsFragment) {
            settingsFragment = null;
            // The book items return once settings close, so the menu is rebuilt.
            invalidateOptionsMenu();
        }
    }

    // The process was restarted without the project: read it again
    @Override
    public void onProjectNotLoaded() {
        getScriptureApp().loadProject(ScriptureApp.APP_DEFINITION_FILE);
        if (getProject() != null) {
            applySettings();
        } else {
            // If the definition still cannot be read, the activity closes.
            finish();
        }
    }

    // ContentsFragment

    @Override
    public void onRefreshRequested() {
        // Reloads only when the project is missing; otherwise does nothing.
        if (getProject() == null) {
            onProjectNotLoaded();
        }
    }

    @Override
    public void onReferenceSelected(ContentsItem item) {
        // Contents links resolve against the reference collection, unless the link's prefix names
        // another collection.
        goToReference(getProject().getReferenceSource(), item.getLinkRef());
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    // ChapterFragment

    @Override
    public void onSingleTap() {
        if (bookFragment != null) {
            bookFragment.showBars();
        }
    }

    @Override
    public void onDoubleTap() {
        // A double tap toggles full screen, based on whether the action bar is showing.
        if (getActionBar() != null && getActionBar().isShowing()) {
            onEnterFullScreen();
        } else {
            onExitFullScreen();
        }
    }

    @Override
    public void onScrollPositionChanged(Match loc, String collectionId) {
        // A null location is ignored.
        if (bookFragment != null && loc != null) {
            bookFragment.syncOtherPaneScroll(loc, collectionId);
        }
    }

    @Override
    public void onPageLoaded() {
        if (bookFragment != null) {
            bookFragment.updatePlayState();
        }
    }

    @Override
    public void onFontSizeChanged() {
        // pinch-zoom or the font-size popup changed the zoom level: it is kept
        getScriptureApp().getPreferences().edit().putInt("font-size", getProject().getRootConfig().getZoomLevel()).apply();
        if (bookFragment != null) {
            bookFragment.updateFontSize();
        }
    }

    @Override
    public void onTextChanged() {
        // the editor's text is saved when the editor closes (ChapterFragment.closeEditor)
    }

    @Override
    public void onVerseSelected(String verse) {
        if (bookFragment != null) {
            bookFragment.goToElement(verse, true);
        }
    }

    @Override
    public void onPreviousPage() {
        // Before the first visible chapter nothing happens, as goToNeighbourChapter drops an index
        // out of range.
        goToNeighbourChapter(-1);
    }

    @Override
    public void onNextPage() {
        goToNeighbourChapter(1);
    }

    @Override
    public void onSelectionChanged(Project2 collection, Document book, Verse chapter, TermList selElems) {
        // Only a non-empty selection in a current chapter counts. Which select bar shows depends
        // on whether the first selected term's word already has bookmarks.
        if (bookFragment != null && chapter != null && !selElems.isEmpty()) {
            AnnotationList bookmarks = chapter.getAnnotations().getBookmarks(selElems.get(0).getWord());
            bookFragment.showTextSelectBar(bookmarks != null && !bookmarks.isEmpty());
        }
    }

    @Override
    public void onSelectionStarted() {
        if (bookFragment != null) {
            bookFragment.beginTextSelection();
        }
    }

    @Override
    public void onSelectionEnded() {
        if (bookFragment != null) {
            // Ending the selection also hides the selection bars.
            bookFragment.endTextSelection();
            bookFragment.hideTextSelectBars();
        }
    }

    // ChapterFragment tells whether the selection starts on a bookmark
    @Override
    public void onBookmarkStateChanged(boolean hasBookmark) {
        if (bookFragment != null) {
            bookFragment.showTextSelectBar(hasBookmark);
        }
    }

    @Override
    public void onElementSelected(int paneIndex) {
        if (bookFragment != null) {
            // Selecting and deselecting an element both make its pane the current one.
            bookFragment.setCurrentPane(paneIndex);
        }
    }

    @Override
    public void onElementDeselected(int paneIndex) {
        if (bookFragment != null) {
            bookFragment.setCurrentPane(paneIndex);
        }
    }

    @Override
    public void applyHighlight(int highlight) {
        if (bookFragment != null) {
            bookFragment.setSelectionColor(highlight);
        }
    }

    @Override
    public void removeHighlight() {
        if (bookFragment != null) {
            bookFragment.clearSelectionColor();
        }
    }

    // SettingsFragment: a setting was chosen; it applies at once, as at the start

    @Override
    public void onPreferencesChanged() {
        // The settings are applied again in full, as at start, and the menu is rebuilt because its
        // items read the config.
        applySettings();
        invalidateOptionsMenu();
    }

    // FootnoteDialogFragment and the chapter's links

    // A glossary link: the page of the collection's glossary
    @Override
    public void onGlossaryChapterSelected(Project2 collection, int chapterNumber) {
        // A collection without a glossary gives a null book, so nothing happens.
        goToReference(collection, collection.getGlossary(), chapterNumber, null);
    }

    @Override
    public void onFootnoteSelected(Project2 collection, int footnoteIndex, Document2 footnote) {
        // Footnotes use getEntry; endnotes and cross references use getAltEntry. Each takes an
        // index into the same Document2.
        showEntry(footnote.getEntry(footnoteIndex), footnote);
    }

    @Override
    public void onEndnoteSelected(Project2 collection, int endnoteIndex, Document2 footnote) {
        showEntry(footnote.getAltEntry(endnoteIndex), footnote);
    }

    @Override
    public void onReferenceSelected(Project2 collection, VerseRef vr, int flags) {
        if (vr != null) {
            goToReference(collection, vr);
        }
    }

    @Override
    public void onCrossReferenceSelected(Project2 collection, int crossRefIndex, Document2 footnote) {
        showEntry(footnote.getAltEntry(crossRefIndex), footnote);
    }

    // A link to another book
    @Override
    public void onFootnoteLinkOpened(int linkIndex, Document2 footnote) {
        ChapterRecord link = footnote.getLink(linkIndex);
        // A link without a book is ignored; one with a book opens that book at chapter 1.
        if (link != null && link.getBook() != null) {
            Document book = link.getBook();
            goToReference(getProject().getCollection(book), book, 1, null);
        }
    }

    @Override
    public void onNoteOpened(Annotation note) {
        showNote(note);
    }

    @Override
    public void onNoteSelected(Annotation note) {
        // Opening a note and selecting a note both show it in the popup.
        showNote(note);
    }

    // AudioEventListener

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onEnterFullScreen() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // The status bar hides through the window flag, and the reader's play state is updated
        // after the bars change.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (bookFragment != null) {
            bookFragment.updatePlayState();
        }
    }

    @Override
    public void onExitFullScreen() {
        if (getActionBar() != null) {
            getActionBar().show();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (bookFragment != null) {
            bookFragment.updatePlayState();
        }
    }

    @Override
    public void onBookChanged(Document book) {
        if (book != null) {
            // The title changes only for a non-null book, but the menu is rebuilt either way.
            setTitle(book.getName());
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onAudioSelected(String audioId) {
        if (bookFragment != null) {
            bookFragment.playAudioFile(audioId);
        }
    }

    // ViewPager.OnPageChangeListener: the reader's primary pane

    @Override
    public void onPageScrollStateChanged(int state) {
        // The reader's overlays close as soon as a drag begins, not when the new page is selected.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && bookFragment != null) {
            bookFragment.closeOverlays();
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // nothing changes until a page is selected
    }

    // A page was swiped to: it becomes the current book and chapter, with its audio
    @Override
    public void onPageSelected(int position) {
        Project2 collection = getProject().getReferenceSource();
        // The pager position is mapped through the components to a book and page of the reference
        // collection; a position without a book does nothing.
        DocumentRef page = getScriptureApp().getComponents().findPosition(collection, position);
        if (page.hasDocument()) {
            // A position with no page stands for the book's introduction.
            Verse chapter = (page.hasPage() ? page.getPage() : page.getDocument().getIntroduction());
            // Compared by reference. When the pager reports the page already current, nothing is
            // reset and the audio is not loaded again.
            if (page.getDocument() != getProject().getCurrentBook() || chapter != getProject().getCurrentChapter()) {
                getProject().setCurrentBook(page.getDocument());
                getProject().setCurrentChapter(chapter);
                if (bookFragment != null) {
                    bookFragment.loadAudio();
                }
                invalidateOptionsMenu();
            }
        }
    }

    // SelectorPopup (a book tap gives its index, a chapter tap its number, the verse tab a chapter and verse)

    @Override
    public void onBookSelected(int bookIndex) {
        Project2 collection = getProject().getReferenceSource();
        // An index outside the collection's book list is ignored; a valid index opens that book at
        // chapter 1.
        if (bookIndex >= 0 && bookIndex < collection.getBooks().size()) {
            Document book = collection.getBooks().get(bookIndex);
            goToReference(collection, book, 1, null);
        }
    }

    @Override
    public void onChapterSelected(int chapter) {
        Document book = getProject().getCurrentBook();
        // The chapter number applies to the current book.
        goToReference(getProject().getCollection(book), book, chapter, null);
    }

    @Override
    public void onVerseRangeSelected(int chapterNumber, int verseNumber) {
        Document book = getProject().getCurrentBook();
        // Chapter 3, verse 16 opens chapter 3 and scrolls to "v16".
        goToReference(getProject().getCollection(book), book, chapterNumber, "v" + verseNumber);
    }
}
