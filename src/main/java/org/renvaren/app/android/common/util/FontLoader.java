package org.renvaren.app.android.common.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class FontLoader {

    // Loads a font from the app's assets; null if it can't be read
    public static Typeface loadTypeface(Context context, String assetPath) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException e) {
            Log.e("Fonts", "Failed to load font: " + assetPath);
            return null;
        }
    }
}
