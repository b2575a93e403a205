package org.renvaren.app.lib.layout;

import org.renvaren.app.lib.common.settings.Decoration;

/** What the app definition gives for a page of a book before the page itself exists */
public class PageInfo {
    private int number;
    private String rawText;
    private String reference;
    private Decoration timeline;

    public PageInfo(int number) {
        this.number = number;
    }

    /** The page number as text */
    public String getText() {
        return Integer.toString(number);
    }

    /** The page's image file name */
    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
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
