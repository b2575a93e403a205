/*
 * File content kinds, with a mapping from file extension to kind and an image test built on it.
 */
package org.renvaren.app.lib.common.settings;

import org.renvaren.app.lib.common.util.StringUtils;

public enum ContentType {
    NONE, HTML, JAVASCRIPT, CSS, IMAGE_PNG, IMAGE_JPEG, IMAGE_TIFF, FONT_TTF,
    MEDIA_MP3, MEDIA_3GP, MEDIA_OGG, MEDIA_WAV;

    /**
     * The extension is compared case-insensitively with a fixed list, and anything unlisted yields
     * NONE. Example: "Cover.JPEG" gives IMAGE_JPEG, "logo.svg" gives NONE. Only "tif" maps to
     * IMAGE_TIFF, so "scan.tiff" gives NONE.
     */
    public static ContentType fromExtension(String filename) {
        ContentType type = ContentType.NONE;
        String ext = StringUtils.getFileExtension(filename);
        if (ext.equalsIgnoreCase("png"))
            type = ContentType.IMAGE_PNG;
        else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
            type = ContentType.IMAGE_JPEG;
        else if (ext.equalsIgnoreCase("css"))
            type = ContentType.CSS;
        else if (ext.equalsIgnoreCase("js"))
            type = ContentType.JAVASCRIPT;
        else if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("xhtml"))
            type = ContentType.HTML;
        else if (ext.equalsIgnoreCase("tif"))
            type = ContentType.IMAGE_TIFF;
        else if (ext.equalsIgnoreCase("ttf"))
            type = ContentType.FONT_TTF;
        else if (ext.equalsIgnoreCase("mp3"))
            type = ContentType.MEDIA_MP3;
        else if (ext.equalsIgnoreCase("3gp"))
            type = ContentType.MEDIA_3GP;
        else if (ext.equalsIgnoreCase("ogg"))
            type = ContentType.MEDIA_OGG;
        else if (ext.equalsIgnoreCase("wav"))
            type = ContentType.MEDIA_WAV;
        return type;
    }

    /**
     * Only PNG, JPEG and TIFF count as images; NONE and null give false.
     */
    public static boolean isImage(ContentType type) {
        return type == ContentType.IMAGE_PNG || type == ContentType.IMAGE_JPEG || type == ContentType.IMAGE_TIFF;
    }

    /**
     * "photo.png" counts as an image, but "photo.gif" does not, because gif maps to NONE.
     */
    public static boolean isImageFile(String filename) {
        return isImage(ContentType.fromExtension(filename));
    }
}
