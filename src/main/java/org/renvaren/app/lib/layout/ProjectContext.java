package org.renvaren.app.lib.layout;

import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.usfm.convert.StyleMap;

/** The app-wide settings of a Scripture project (the project's root configuration) */
public class ProjectContext extends AppState {
    private StyleMap styleMap;
    private PaneLayouts layouts;
    private PreferenceMap epubFeatures;
    private StyleSheet booksStyleSheet;

    @Override
    protected void initialize() {
        super.initialize();
        styleMap = new StyleMap();
        styleMap.registerDefaults();
        layouts = new PaneLayouts();
        epubFeatures = new PreferenceMap();
        booksStyleSheet = new StyleSheet("books");
        ScriptureStyles.registerAll(this);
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
        return 12;
    }

    @Override
    public int getMaxZoom() {
        return 48;
    }
}
