package org.renvaren.app.lib.common.settings;

import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;

public class Decoration {
    private int width;
    private int height;
    private BorderMode mode = BorderMode.NONE;
    private Rect topInset = null;
    private Rect bottomInset = null;

    public Decoration() {
    }

    public Decoration(String topInset, String bottomInset) {
        setTopInsetFrom(topInset);
        setBottomInsetFrom(bottomInset);
        setMode(BorderMode.CUSTOM);
    }

    private Rect parseRect(String text) {
        List<Float> values = StringUtils.parseFloats(text);
        if (values.size() == 4)
            return new Rect(values.get(0), values.get(1), values.get(2), values.get(3));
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

    public void setTopInset(Rect topInset) {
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

    public void setBottomInset(Rect bottomInset) {
        this.bottomInset = bottomInset;
        setMode(BorderMode.CUSTOM);
    }

    public Rect getTopInset() {
        return topInset;
    }

    public boolean hasTopInset() {
        return topInset != null;
    }

    public Rect getBottomInset() {
        return bottomInset;
    }

    public boolean hasBottomInset() {
        return bottomInset != null;
    }

    public BorderMode getMode() {
        return mode;
    }
}
