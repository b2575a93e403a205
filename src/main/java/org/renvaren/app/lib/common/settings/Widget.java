/*
 * Display item with a title, a subtitle, a sort order, visibility and lock flags, and a click
 * counter. It starts visible and unlocked with zero clicks, and the sort order defaults to 0.
 */
package org.renvaren.app.lib.common.settings;

public class Widget {
    private String title;
    private String subtitle;
    private int sortOrder;
    private boolean visible = true;
    private boolean locked = false;
    private int clicks = 0;

    public String getTitle() {
        return title;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getClicks() {
        return clicks;
    }

    /**
     * The only way to change clicks; there is no reset, and past Integer.MAX_VALUE the int wraps
     * to a negative number.
     */
    public void incrementClicks() {
        this.clicks++;
    }
}
