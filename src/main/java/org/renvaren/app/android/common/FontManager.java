/*
 * Single shared font service that turns style markers from the app config into Typefaces and
 * applies them to text views. initialize loads Graphite, renames bold font families in markers,
 * and registers every configured font through Graphite. Each result is cached, keyed by family
 * plus file name. getTypeface then finds a descriptor for a marker's family, weight and style and
 * returns the cached typeface if present; otherwise it tries Graphite, then a plain file load. A
 * family with more than one style has its bold face registered under the family name plus b, and
 * bold markers are rewritten to that name.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.android.common.util.FontLoader;
import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.fonts.FontFace;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.palaso.Graphite;

public enum FontManager
{
    INSTANCE;

    /**
     * Typefaces keyed by family concatenated with file name; entries are never removed.
     */
    private Map<String, Typeface> fontCache = new HashMap<>();

    /**
     * Registers a font asset with Graphite under fontName, passing bold as 1 or 0 along with the
     * descriptor's language and feature settings, and casts the result to Typeface.
     */
    private Typeface addFontResource(Context context, String fontName, FontFace descriptor)
    {
        String fontPath = getFontPath(context, descriptor.getFileName());
        int bold = descriptor.isBold() ? 1 : 0;
        String language = descriptor.getLanguage();
        String features = descriptor.getFeatures();

        return (Typeface)Graphite.addFontResource(context.getAssets(), fontPath, fontName, bold, language, features);
    }

    private Typeface getCachedTypeface(FontFace descriptor)
    {
        return fontCache.get(descriptor.getFamily() + descriptor.getFileName());
    }

    /**
     * For a marker with weight exactly bold, takes its own family or else the body family. If that
     * family has more than one style, it sets the marker's family to the b variant, so family X
     * with regular and bold faces becomes Xb; other markers are untouched.
     */
    private void applyBoldFontFamily(AppState app, Marker marker, String family)
    {
        String weight = marker.getProperty("font-weight");
        if (StringUtils.isNotEmpty(weight) && weight.equals("bold"))
        {
            String markerFamily = marker.getProperty("font-family");
            if (!StringUtils.isEmpty(markerFamily))
            {
                family = markerFamily;
            }
            if (StringUtils.isNotEmpty(family))
            {
                int count = app.getFonts().countFamilyStyles(family);
                if (count > 1)
                {
                    marker.setProperty("font-family", family + "b");
                }
            }
        }
    }

    private void cacheTypeface(FontFace descriptor, Typeface typeface)
    {
        fontCache.put(descriptor.getFamily() + descriptor.getFileName(), typeface);
    }

    /**
     * Selectors starting with ui. are skipped by applyFontFamilies.
     */
    private static boolean isUiStyle(String style)
    {
        return style.startsWith("ui.");
    }

    /**
     * Bold only when font-weight is bold in any letter case; a null marker or any other weight
     * gives normal.
     */
    public int getFontWeightValue(AbstractAppConfig app, Marker marker)
    {
        boolean isBold = false;
        if (marker != null)
        {
            String weight = marker.getProperty("font-weight");
            isBold = StringUtils.isNotEmpty(weight) && weight.equalsIgnoreCase("bold");
        }
        return isBold ? Typeface.BOLD : Typeface.NORMAL;
    }

    public Typeface getTypefaceForStyle(Context context, AbstractAppConfig config, String style)
    {
        return getTypeface(context, config, config.getRootConfig().getMarkers().getMarker(style));
    }

    /**
     * Returns null for a null marker, an empty or system family, or no matching descriptor. If a
     * descriptor is found but not cached, Graphite registration is tried only once the config is
     * loaded. Any failure there falls back to FontLoader on the same asset path, and only a
     * non-null result is cached.
     */
    public Typeface getTypeface(Context context, AbstractAppConfig config, Marker marker)
    {
        AppState app = config.getRootConfig();
        String family = (marker != null) ? marker.getProperty("font-family") : "";
        Typeface typeface = null;
        boolean useDefault = StringUtils.isEmpty(family) || family.equalsIgnoreCase("system");
        if (!useDefault)
        {
            String weight = (marker != null) ? marker.getProperty("font-weight") : "";
            String style = (marker != null) ? marker.getProperty("font-style") : "";
            FontFace descriptor = app.getFonts().findFontDescriptor(family, weight, style);
            if (descriptor != null)
            {
                String fontPath = getFontPath(context, descriptor.getFileName());
                typeface = getCachedTypeface(descriptor);
                if (typeface == null)
                {
                    String fontName = descriptor.getFamily();
                    if (app.isLoaded())
                    {
                        try
                        {
                            // Uses the same b naming as loadFontResources so Graphite sees one
                            // font name; unlike getFontWeightValue, this comparison is
                            // case-sensitive.
                            if (app.getFonts().countFamilyStyles(fontName) > 1 &&
                                    weight.equals("bold"))
                            {
                                fontName += "b";
                            }
                            typeface = addFontResource(context, fontName, descriptor);
                        }
                        catch (Throwable ex)
                        {
                            Log.e("grandroid", "Failed to add font resource: " + fontPath);
                        }
                    }
                    if (typeface == null)
                    {
                        typeface = FontLoader.loadTypeface(context, fontPath);
                    }
                    if (typeface != null)
                    {
                        cacheTypeface(descriptor, typeface);
                    }
                }
            }
        }
        return typeface;
    }

    /**
     * Resolves the file name under the fonts asset folder via FileUtils.buildAssetPath.
     */
    public String getFontPath(Context context, String fileName)
    {
        return FileUtils.buildAssetPath(context, fileName, "fonts");
    }

    /**
     * The body marker's family is the fallback for bold markers that name no family of their own;
     * nothing happens when the config has no fonts.
     */
    public void applyFontFamilies(AppState app)
    {
        if (app.hasFonts())
        {
            Marker markerBody = app.getMarkers().getMarker("body");
            String family = markerBody.getProperty("font-family");
            for (Marker marker : app.getMarkers())
            {
                if (!isUiStyle(marker.getSelector()))
                {
                    applyBoldFontFamily(app, marker, family);
                }
            }
        }
    }

    public void applyStyleToView(AbstractAppConfig config, TextView view, String style, Context context)
    {
        applyStyleTypefaceToView(config, view, style, getTypefaceForStyle(context, config, style));
    }

    public void applyStyleTypefaceToView(AbstractAppConfig config, TextView view,
                                         String style, Typeface typeface)
    {
        applyTypefaceToView(config, view, config.getRootConfig().getMarkers().getMarker(style),
                typeface);
    }

    public void applyElementStyleToView(AbstractAppConfig config, TextView view, Marker marker,
                                        Context context)
    {
        applyTypefaceToView(config, view, marker, getTypeface(context, config, marker));
    }

    /**
     * Sets the typeface with the marker's bold or normal style, then the font size in scaled
     * pixels when positive, then the color the config formats for the marker, if any. A null
     * typeface with bold style gives the platform's bold default font.
     */
    public void applyTypefaceToView(AbstractAppConfig config, TextView view, Marker marker,
                                    Typeface typeface)
    {
        view.setTypeface(typeface, getFontWeightValue(config, marker));
        int fontSize = (marker != null) ? marker.getIntProperty("font-size") : 0;
        if (fontSize > 0)
        {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        String color = config.getRootConfig().formatMarker(marker, "color");
        if (StringUtils.isNotEmpty(color))
        {
            // Color.parseColor throws on an unrecognised color string, and that is not caught
            // here.
            view.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * Order matters: Graphite is loaded before fonts are registered, and markers are renamed
     * first. Any throwable makes this return false, possibly after only part of the work is done.
     */
    public boolean initialize(Context context, AbstractAppConfig config)
    {
        boolean result = false;
        try {
            Graphite.loadGraphite();
            applyFontFamilies(config.getRootConfig());
            loadFontResources(context, config);
            result = true;
        }
        catch (Throwable ex)
        {
            Log.e("grandroid", "Failed to load Grandroid: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Registers each configured font that is not yet cached; a failure for one font is logged and
     * the loop moves on to the next.
     */
    public void loadFontResources(Context context, AbstractAppConfig config)
    {
        AppState app = config.getRootConfig();
        for (FontFace descriptor : app.getFonts())
        {
            try
            {
                boolean isCached = getCachedTypeface(descriptor) != null;
                if (!isCached)
                {
                    String fontName = descriptor.getFamily();
                    int count = app.getFonts().countFamilyStyles(fontName);
                    if (count > 1 && descriptor.getAttribute("font-weight").equals("bold"))
                    {
                        fontName += "b";
                    }
                    Typeface typeface = addFontResource(context, fontName, descriptor);
                    if (typeface != null)
                    {
                        cacheTypeface(descriptor, typeface);
                    }
                }
            }
            catch (Throwable ex)
            {
                Log.e("grandroid", "Failed to add font resource: " + descriptor.getFileName());
            }
        }
    }
}
