/*
 * File reference with an optional label, path and alternate text; the content type is worked out
 * from the file name's extension whenever it is asked for.
 */
package org.renvaren.app.lib.common.settings;

import org.renvaren.app.lib.common.util.StringUtils;

public class Resource {
    private String fileName;
    private String label;
    private String path;
    private String altText;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * True only for a non-empty path; ResourceList.clearPaths sets every path back to null.
     */
    public boolean hasPath() {
        return StringUtils.isNotEmpty(this.path);
    }

    /**
     * Not stored but recomputed from fileName, so renaming "a.png" to "a.mp3" changes IMAGE_PNG to
     * MEDIA_MP3.
     */
    public ContentType getContentType() {
        return ContentType.fromExtension(fileName);
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasLabel() {
        return StringUtils.isNotEmpty(this.label);
    }

    public String getAltText() {
        return altText;
    }

    public boolean hasAltText() {
        return StringUtils.isNotEmpty(this.altText);
    }
}
