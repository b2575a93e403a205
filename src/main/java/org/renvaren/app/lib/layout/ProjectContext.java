package org.renvaren.app.lib.layout;

import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.settings.tree.SettingsTree;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.usfm.convert.StyleMap;

/** The app-wide settings of a Scripture project (the project's root configuration) */
public class ProjectContext extends AppState {
    private StyleMap styleMap;
    private PaneLayouts layouts;
    private PreferenceMap epubFeatures;
    private StyleSheet booksStyleSheet;
    // the DownloadManager id of the audio file being downloaded
    private long downloadId = -1;

    @Override
    protected void initialize() {
        // The base settings come first; the style map and sheets are made before the Scripture
        // styles are registered.
        super.initialize();
        styleMap = new StyleMap();
        styleMap.registerDefaults();
        layouts = new PaneLayouts();
        epubFeatures = new PreferenceMap();
        booksStyleSheet = new StyleSheet("books");
        // Runs last because it is given this context, whose fields are all set by now.
        ScriptureStyles.registerAll(this);
    }

    // the settings the app definition offers (interface language, layout direction)
    @Override
    protected void populateSettingsTree(SettingsTree settingsTree) {
        addInterfaceLanguageSetting(settingsTree, getPreferences());
        addLayoutDirectionSetting(settingsTree, getPreferences());
    }

    /** The USFM marker styles */
    public StyleMap getStyleMap() {
        return styleMap;
    }

    public PaneLayouts getLayouts() {
        return layouts;
    }

    public PreferenceMap getEpubFeatures() {
        return epubFeatures;
    }

    /** The colours of the books' text (the app's own colours are getStylesheet()) */
    public StyleSheet getBooksStyleSheet() {
        return booksStyleSheet;
    }

    /** A feature of the app definition is switched on */
    public boolean hasFeature(String name) {
        return getPreferences().getBoolean(name);
    }

    /** The style for the selector as the book collection sets it, else the app's */
    public Marker getStyle(String selector, Project2 collection) {
        Marker style = (collection != null) ? collection.getReaderSettings().getFormat().getMarker(selector) : null;
        // A null collection, or one without the selector, falls back to the app's style.
        return (style != null) ? style : getMarkers().getMarker(selector);
    }

    /** The style for the selector as the book sets it, else as its collection or the app sets it */
    public Marker getBookStyle(String selector, Project2 collection, Document book) {
        Marker style = (book != null) ? book.getReaderSettings().getFormat().getMarker(selector) : null;
        // Book first, then collection, then app.
        return (style != null) ? style : getStyle(selector, collection);
    }

    /** The reader's page is being reloaded (its verse is flashed, not just scrolled to) */
    public boolean isReloadPending() {
        // Kept in the preference store, not a field; false when never set.
        return getPrefStore().getBoolean("reload-pending", false);
    }

    public void setReloadPending(boolean value) {
        getPrefStore().setBoolean("reload-pending", value);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    // the styles offered depend on the kind of app: this is a Scripture app
    public boolean isScriptureApp() {
        return true;
    }

    public boolean isReadingApp() {
        return false;
    }

    // the text size (zoom level) is kept between these
    @Override
    public int getMinZoom() {
        // Text size stays from 12 to 48 px; the body's font-size is the zoom level in px.
        return 12;
    }

    @Override
    public int getMaxZoom() {
        return 48;
    }
}
