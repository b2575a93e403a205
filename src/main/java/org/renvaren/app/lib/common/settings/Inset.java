package org.renvaren.app.lib.common.settings;

/**
 * A rectangle inside an image: x, y, width and height. A value between 0 and 2
 * is a fraction of the image width or height; otherwise it is in pixels.
 */
public class Inset {
    public float x;
    public float y;
    public float width;
    public float height;

    public Inset(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
