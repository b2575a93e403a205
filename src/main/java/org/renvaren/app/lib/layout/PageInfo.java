package org.renvaren.app.lib.layout;

import org.renvaren.app.lib.common.settings.Decoration;

/** What the app definition gives for a page of a book before the page itself exists */
public class PageInfo {
    /**
     * Fixed at construction; there is no setter.
     */
    private int number;
    private String imageFilename;
    private String reference;
    private Decoration timeline;

    public PageInfo(int number) {
        this.number = number;
    }

    /** The page number as text */
    public String getText() {
        // Page 7 gives "7", with no padding.
        return Integer.toString(number);
    }

    /** The page's image file name */
    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public String getReference() {
        return reference;
    }

    /** The page's image motion */
    public Decoration getTimeline() {
        return timeline;
    }

    public void setTimeline(Decoration timeline) {
        this.timeline = timeline;
    }
}
