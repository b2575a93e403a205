package org.renvaren.app.lib.common.settings;

/** The app's layout title (with placeholders such as %app-name%) and default audio folder */
public class PageLayout extends LayoutOptions {
    private String title = "%app-name%";

    public String getTitle() {
        return title;
    }
}
