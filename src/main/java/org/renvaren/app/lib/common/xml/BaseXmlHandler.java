/*
 * Reads the shared parts of the app definition from SAX callbacks into the root config (fonts,
 * markers, interface languages, translations) and into targets chosen by subclass hooks (colour
 * sheets, change lists, property lists). Container elements (style, colors, changes, change) set a
 * current-target field on their start tag and clear it on their end tag. Nested elements write
 * into that target only while it is non-null, so they are ignored outside a container or when a
 * hook finds no target. The text of find, replace and translation is read at their end tags.
 * setAppConfig must be called before parsing, since most branches go through getRootConfig.
 */
package org.renvaren.app.lib.common.xml;

import java.util.List;

import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.settings.Language;
import org.renvaren.app.lib.common.settings.PropertyList;
import org.renvaren.app.lib.common.settings.RegexReplacement;
import org.renvaren.app.lib.common.settings.RegexReplacementList;
import org.renvaren.app.lib.common.settings.fonts.FontFace;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.MarkerSet;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.util.StringUtils;
import org.xml.sax.Attributes;

/**
 * Handler for the parts of the app-definition XML shared by all apps: fonts,
 * styles, colours, change (regex) lists, properties, interface languages and
 * translations. Subclasses say where the data goes through the hooks
 * getStyle, getStyleSheetFor, findChangeList and currentTarget.
 */
public abstract class BaseXmlHandler extends XmlHandler {
    private AbstractAppConfig appConfig;
    private String languageCode = "";
    private Marker currentStyle = null;
    private StyleSheet currentSheet = null;
    private RegexReplacementList currentChanges = null;
    private RegexReplacement currentChange = null;
    /**
     * Both are overwritten by each translation start tag and used at its end tag.
     */
    private String translationLang = null;
    private String translationId = null;

    public void setAppConfig(AbstractAppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /** The language of translations that have no "lang" attribute */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    private AppState getRootConfig() {
        return appConfig.getRootConfig();
    }

    /** Returns the area of the definition being read: "layout", "epub", "book", "bc" or "main" */
    protected String getArea() {
        // The tag being started is not in this list yet, because XmlHandler adds it after calling
        // startElement. The loop walks from the innermost tag outward, so the nearest area wins:
        // for open tags [app, books, book] it returns "book", and for [app, books] it returns
        // "bc".
        List<String> tags = getOpenTags();
        for (int i = tags.size() - 1; i >= 0; i--) {
            String tag = tags.get(i);
            if (tag.equals("layout") || tag.equals("epub") || tag.equals("book"))
                return tag;
            if (tag.equals("books"))
                return "bc";
        }
        return "main";
    }

    /** Returns the style for the marker from the marker set, adding it if missing */
    protected Marker getStyle(String marker, MarkerSet markers) {
        Marker style = markers.getMarker(marker);
        // A missing marker is added so that the style's style-property elements still have a
        // target.
        if (style == null)
            style = markers.addMarker(marker, marker, "", "");
        return style;
    }

    /** Returns the change list with the given id, or null if there is none */
    protected RegexReplacementList findChangeList(String id) {
        // The base handler returns null here, so it skips every change element.
        return null;
    }

    /** Returns the style sheet (colours) of the area, or null if there is none */
    protected StyleSheet getStyleSheetFor(String area) {
        return null;
    }

    /** Returns the list receiving properties, or null if there is none */
    protected PropertyList currentTarget() {
        return null;
    }

    @Override
    protected void startElement(String tag, Attributes atts) {
        if (tag.equals("font")) {
            FontFace font = new FontFace(atts.getValue("family"), atts.getValue("filename"));
            // A weight or style that is missing or empty is not set on the font.
            setFontAttribute(font, "font-weight", atts.getValue("weight"));
            setFontAttribute(font, "font-style", atts.getValue("style"));
            font.setLanguage(StringUtils.nullToEmpty(atts.getValue("language")));
            font.setFeatures(StringUtils.nullToEmpty(atts.getValue("features")));
            getRootConfig().getFonts().add(font);
        } else if (tag.equals("style")) {
            currentStyle = getStyle(atts.getValue("name"), getRootConfig().getMarkers());
        } else if (tag.equals("style-property") && currentStyle != null) {
            currentStyle.setProperty(atts.getValue("name"), atts.getValue("value"));
        } else if (tag.equals("colors")) {
            // A missing area is passed to the hook as an empty string rather than null.
            currentSheet = getStyleSheetFor(StringUtils.nullToEmpty(atts.getValue("area")));
        } else if (tag.equals("color") && currentSheet != null) {
            currentSheet.getOrAddStyle(atts.getValue("name")).setValue(atts.getValue("theme"), atts.getValue("value"));
        } else if (tag.equals("changes")) {
            currentChanges = findChangeList(atts.getValue("id"));
        } else if (tag.equals("change") && currentChanges != null) {
            currentChange = currentChanges.addRule(StringUtils.nullToEmpty(atts.getValue("name")));
            // A rule is enabled unless its attribute is exactly "false"; a missing attribute or
            // "FALSE" leaves it enabled.
            currentChange.setEnabled(!"false".equals(atts.getValue("enabled")));
        } else if (tag.equals("property") && currentTarget() != null) {
            currentTarget().putEntry(atts.getValue("key"), atts.getValue("subkey"), atts.getValue("value"));
        } else if (tag.equals("interface-language")) {
            Language language = getRootConfig().addLanguage(atts.getValue("code"));
            language.setFontFamily(StringUtils.nullToEmpty(atts.getValue("font-family")));
        } else if (tag.equals("translation")) {
            String lang = atts.getValue("lang");
            // A missing or empty lang falls back to the code from setLanguageCode.
            translationLang = StringUtils.isNotEmpty(lang) ? lang : languageCode;
            translationId = atts.getValue("id");
        }
    }

    private static void setFontAttribute(FontFace font, String name, String value) {
        if (StringUtils.isNotEmpty(value))
            font.setAttribute(name, value);
    }

    @Override
    protected void endElement(String tag, String text) {
        if (tag.equals("style")) {
            // Clearing the current target makes a later style-property outside any style element
            // do nothing.
            currentStyle = null;
        } else if (tag.equals("colors")) {
            currentSheet = null;
        } else if (tag.equals("changes")) {
            currentChanges = null;
        } else if (tag.equals("change")) {
            // The end tags of find and replace come before the end tag of change, so they are
            // applied while the rule is still current.
            currentChange = null;
        } else if (tag.equals("find") && currentChange != null) {
            // text is the character data gathered since the last start tag. If find has child
            // elements, it holds only the text after the last child.
            currentChange.setPattern(text);
        } else if (tag.equals("replace") && currentChange != null) {
            currentChange.setReplacement(text);
        } else if (tag.equals("translation") && StringUtils.isNotEmpty(translationId)) {
            // A translation with no id, or an empty one, is dropped. Otherwise its text is stored
            // under the language, and the language is added if it is missing.
            getRootConfig().getTranslations().getOrAddLanguage(translationLang).putText(translationId, text);
        }
    }
}
