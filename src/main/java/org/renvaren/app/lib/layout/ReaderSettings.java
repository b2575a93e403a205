/*
 * Holds text display settings for a reader: font family and size, writing direction, numeral
 * system, language code, an enabled flag and a marker set. The values are plain mutable fields
 * with setters. formatText applies the current numeral system through TextFormatter.
 */
package org.renvaren.app.lib.layout;

import org.renvaren.app.lib.common.settings.styles.MarkerSet;
import org.renvaren.app.lib.common.util.NumeralSystem;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.util.TextFormatter;
import org.renvaren.app.lib.common.settings.TextDirection;

public class ReaderSettings {
    /**
     * No default is given, so the family is null until it is set.
     */
    private String fontFamily;
    /**
     * Starts false, so a new instance reports itself disabled until setEnabled is called.
     */
    private boolean enabled = false;
    private TextDirection direction = TextDirection.LEFT_TO_RIGHT;
    /**
     * The default size is 20. setFontSize stores any int without checking it, including zero or
     * negative values.
     */
    private int fontSize = 20;
    private NumeralSystem numeralSystem = NumeralSystem.DEFAULT;
    private String languageCode = "";
    private MarkerSet format = new MarkerSet();

    public TextDirection getDirection() {
        return direction;
    }

    public void setFontSize(final int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setDirection(final TextDirection direction) {
        this.direction = direction;
    }

    public void setNumeralSystem(final NumeralSystem numeralSystem) {
        this.numeralSystem = numeralSystem;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The result depends on the numeral system at the time of the call, so changing it later does
     * not alter text already formatted.
     */
    public String formatText(String text){
        return  TextFormatter.format(text, getNumeralSystem());
    }

    public boolean isRightToLeft() {
        return direction == TextDirection.RIGHT_TO_LEFT;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public int getFontSize() {
        return fontSize;
    }

    public MarkerSet getFormat() {
        if (format == null) {
            format = new MarkerSet();
        }
        return format;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public NumeralSystem getNumeralSystem() {
        return numeralSystem;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * A new instance starts with an empty code and so reports no language code until
     * setLanguageCode supplies one.
     */
    public boolean hasLanguageCode() {
        return StringUtils.isNotEmpty(languageCode);
    }
}
