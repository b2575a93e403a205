/*
 * Named rectangle with a size and an offset. The offset starts at 0,0 and has no setter; the
 * no-argument constructor leaves the name null and the size 0.
 */
package org.renvaren.app.lib.common.settings;

public class Frame {
    private String name;
    private int offsetX = 0;
    private int offsetY = 0;
    private int width;
    private int height;

    public Frame() {
    }

    public Frame(String name, int width, int height) {
        setName(name);
        setWidth(width);
        setHeight(height);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getName() {
        return name;
    }
}
