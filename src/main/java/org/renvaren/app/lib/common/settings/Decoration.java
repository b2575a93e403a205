/*
 * Border decoration with a size, a mode and optional top and bottom insets. Setting either inset,
 * even to null, switches the mode to CUSTOM. Insets given as text must hold exactly four numbers;
 * any other count leaves that inset null.
 */
package org.renvaren.app.lib.common.settings;

import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;

public class Decoration {
    private int width;
    private int height;
    private BorderMode mode = BorderMode.NONE;
    private Inset topInset = null;
    private Inset bottomInset = null;

    public Decoration() {
    }

    /**
     * Always ends in CUSTOM mode, even when both strings fail to parse and both insets are null.
     */
    public Decoration(String topInset, String bottomInset) {
        setTopInsetFrom(topInset);
        setBottomInsetFrom(bottomInset);
        setMode(BorderMode.CUSTOM);
    }

    /**
     * Needs exactly four values, passed to Inset in the order parsed; "1 2 3" or "1 2 3 4 5" give
     * null. How the numbers are separated is decided by StringUtils.parseFloats.
     */
    private Inset parseRect(String text) {
        List<Float> values = StringUtils.parseFloats(text);
        if (values.size() == 4)
            return new Inset(values.get(0), values.get(1), values.get(2), values.get(3));
        else
            return null;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTopInsetFrom(String text) {
        setTopInset(parseRect(text));
    }

    public void setMode(BorderMode mode) {
        this.mode = mode;
    }

    /**
     * The mode becomes CUSTOM whatever the argument, so clearing an inset with null does not
     * restore NONE; call setMode afterwards for that.
     */
    public void setTopInset(Inset topInset) {
        this.topInset = topInset;
        setMode(BorderMode.CUSTOM);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBottomInsetFrom(String text) {
        setBottomInset(parseRect(text));
    }

    public void setBottomInset(Inset bottomInset) {
        this.bottomInset = bottomInset;
        setMode(BorderMode.CUSTOM);
    }

    public Inset getTopInset() {
        return topInset;
    }

    /**
     * False both when no inset was set and when its text failed to parse.
     */
    public boolean hasTopInset() {
        return topInset != null;
    }

    public Inset getBottomInset() {
        return bottomInset;
    }

    public boolean hasBottomInset() {
        return bottomInset != null;
    }

    public BorderMode getMode() {
        return mode;
    }
}
