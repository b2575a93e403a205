package org.renvaren.app.lib.common.settings.fonts;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.settings.styles.LineMode;
import org.renvaren.app.lib.common.util.StringUtils;

/** A font file of a family, with its CSS attributes (font-weight, font-style) and Graphite settings */
public class FontFace {
    private String family;
    private String fileName;
    private String language = "";
    private String features = "";
    private Map<String, String> attributes = new LinkedHashMap<>();

    public FontFace(String family, String fileName) {
        this.family = family;
        this.fileName = fileName;
    }

    public String getFamily() {
        return family;
    }

    /** The font file, under the assets folder "fonts" */
    public String getFileName() {
        return fileName;
    }

    /** Returns the attribute value, or "" if it is not set */
    public String getAttribute(String name) {
        String value = attributes.get(name);
        return value != null ? value : "";
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean isBold() {
        return getAttribute("font-weight").equalsIgnoreCase("bold");
    }

    /** The CSS font format for the file type */
    public String getFormat() {
        String ext = StringUtils.getFileExtension(fileName).toLowerCase();
        return ext.equals("ttf") ? "truetype" : ext.equals("otf") ? "opentype" : ext.startsWith("woff") ? ext : "";
    }

    public boolean hasFormat() {
        return StringUtils.isNotEmpty(getFormat());
    }

    /** The attributes as CSS declarations */
    public String toCss(LineMode mode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (sb.length() > 0)
                sb.append(mode == LineMode.MULTI_LINE ? System.getProperty("line.separator") + "    " : " ");
            sb.append(attribute.getKey()).append(": ").append(attribute.getValue()).append(';');
        }
        return sb.toString();
    }

    /** Graphite language code */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** Graphite feature settings */
    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }
}
