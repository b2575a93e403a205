/*
 * Describes one contents entry: a key, an optional pane layout, per-language titles and subtitles,
 * an optional image file name, and a link given as a type plus a target string. The fields are
 * plain mutable state filled in by the parser. The has-methods report whether the optional parts
 * are present, and getLinkRef turns the target string into a verse reference on each call.
 */
package org.renvaren.app.lib.contents;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.TextEntries;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.layout.Layout;

public class ContentsItem {
    private String key;
    private Layout layout;
    private TextEntries titles;
    private TextEntries subtitles;
    private String imageFilename;
    private LinkType linkType;
    private String linkTarget;

    /**
     * Titles and subtitles start empty and the link type starts as NONE. Layout, image filename
     * and link target stay null until they are set.
     */
    public ContentsItem(String key) {
        setKey(key);
        titles = new TextEntries();
        subtitles = new TextEntries();
        linkType = LinkType.NONE;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setLayout(final Layout layout) {
        this.layout = layout;
    }

    public void setLinkType(final LinkType linkType) {
        this.linkType = linkType;
    }

    public void setImageFilename(final String filename) {
        this.imageFilename = filename;
    }

    /**
     * When this is false, ContentsItemList.addItem gives the item the lowest free numeric key
     * before storing it.
     */
    public boolean hasKey() {
        return StringUtils.isNotEmpty(key);
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void setLinkTarget(final String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public boolean hasImageFilename() {
        return StringUtils.isNotEmpty(imageFilename);
    }

    public TextEntries getTitles() {
        return titles;
    }

    public boolean hasTitles() {
        return ! titles.isEmpty();
    }

    public TextEntries getSubtitles() {
        return subtitles;
    }

    public boolean hasSubtitles() {
        return ! subtitles.isEmpty();
    }

    public LinkType getLinkType() {
        return linkType;
    }

    /**
     * Only LINK_TO_REFERENCE counts. For such items getLinkTarget holds the text that getLinkRef
     * parses.
     */
    public boolean isLinkToReference() {
        return linkType == LinkType.LINK_TO_REFERENCE;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    /**
     * Builds a new VerseRef from the raw target string on every call. Nothing is cached, and the
     * link type is not checked here.
     */
    public VerseRef getLinkRef() {
        return new VerseRef(linkTarget);
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * The parser applies a layout-collection element only when this is true.
     */
    public boolean hasLayout() {
        return (layout != null);
    }
}
