/*
 * Cover title and author; both start as "" and the setters turn null into "", so neither field
 * ever holds null.
 */
package org.renvaren.app.lib.common.settings;

public class CoverInfo {
    private String title = "";
    private String author = "";

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setAuthor(String author) {
        this.author = author == null ? "" : author;
    }
}
