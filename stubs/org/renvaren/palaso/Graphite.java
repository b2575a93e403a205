// Stand-in for the Graphite font-rendering bridge (org.renvaren.palaso.Graphite): there is no native Graphite
// engine here, so fonts are plain Android typefaces from the assets.
package org.renvaren.palaso;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Graphite {
    public static void loadGraphite() {
        // the native library does not exist here: nothing to load
    }

    public static Object addFontResource(AssetManager assets, String path, String name, int bold, String lang, String features) {
        return Typeface.createFromAsset(assets, path);
    }
}
