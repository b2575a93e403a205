/*
 * Event handler that builds a Contents model from XML elements. startElement creates items and
 * screens and reads elements that carry only attributes, while endElement takes element text and
 * clears the current item or screen when its element closes. currentItem and currentScreen track
 * which container is open, and whether they are null decides where titles and feature options go.
 * setContents must be called before parsing, since items, screens, titles and options are written
 * into that object.
 */
package org.renvaren.app.lib.contents;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.TextEntries;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.html.PaneLayout;
import org.renvaren.app.lib.layout.Layout;
import org.xml.sax.Attributes;

public class ContentsParser extends XmlHandler {
    private Contents contents;
    private ContentsItem currentItem;
    private ContentsScreen currentScreen;
    /**
     * Language of the title or subtitle being read. It is set at the start tag and used when the
     * end tag delivers the text.
     */
    private String lang;

    @Override
    protected void startElement(String tag, Attributes atts) {
        if (tag.equals("contents-item")) {
            String keyAtt = atts.getValue("id");
            // An element without an id creates nothing, so its children see currentItem unchanged.
            if (keyAtt != null) {
                currentItem = contents.getItems().createItem(keyAtt);
            }
        } else if (tag.equals("contents-screen")) {
            String keyAtt = atts.getValue("id");
            if (keyAtt != null) {
                currentScreen = contents.getScreens().createScreen(keyAtt);
            }
        } else if (tag.equals("title")) {
            // A missing or empty lang attribute falls back to the default entry key. The same rule
            // applies to subtitles.
            lang = StringUtils.isNotEmpty(atts.getValue("lang")) ? atts.getValue("lang") : TextEntries.DEFAULT_KEY;
        } else if (tag.equals("subtitle")) {
            lang = StringUtils.isNotEmpty(atts.getValue("lang")) ? atts.getValue("lang") : TextEntries.DEFAULT_KEY;
        } else if (tag.equals("item")) {
            // Item elements only reference items already declared by id. An id that is not found,
            // or one used outside a screen, is skipped. The same ContentsItem object is added to
            // the screen's list, so both lists share it, and its existing key is kept.
            if (currentScreen != null) {
                String keyAtt = atts.getValue("id");
                if (keyAtt != null) {
                    ContentsItem item = contents.findItem(keyAtt);
                    if (item != null) {
                        currentScreen.getItems().addItem(item);
                    }
                }
            }
        } else if (tag.equals("link")) {
            if (currentItem != null) {
                String typeAtt = atts.getValue("type");
                String targetAtt = atts.getValue("target");
                // A type attribute with an unknown value sets the link type to NONE through
                // LinkType.fromValue.
                if (typeAtt != null) {
                    currentItem.setLinkType(LinkType.fromValue(typeAtt));
                }
                if (targetAtt != null) {
                    currentItem.setLinkTarget(targetAtt);
                }
            }
        } else if (tag.equals("layout")) {
            if (currentItem != null) {
                String modeAtt = atts.getValue("mode");
                PaneLayout mode = PaneLayout.fromKey(modeAtt);
                // When fromKey gives null, the item's layout is left as it was.
                if (mode != null) {
                    Layout layout = new Layout(mode);
                    currentItem.setLayout(layout);
                }
            }
        } else if (tag.equals("layout-collection")) {
            if (currentItem != null) {
                String idAtt = atts.getValue("id");
                // Needs a layout set earlier in the same item, so the layout element must come
                // before layout-collection. Otherwise the id is dropped.
                if (StringUtils.isNotEmpty(idAtt) && currentItem.hasLayout()) {
                    currentItem.getLayout().getCollectionKey().setName(idAtt);
                }
            }
        } else if (tag.equals("feature")) {
            String nameAtt = atts.getValue("name");
            String valueAtt = atts.getValue("value");
            // Name and value are stored as strings. Inside a screen they go into that screen's
            // options. Otherwise they go into the contents-wide options, where they can replace
            // defaults such as "launch-action".
            if (nameAtt != null && valueAtt != null) {
                if (currentScreen != null) {
                    currentScreen.getOptions().put(nameAtt, valueAtt);
                } else {
                    contents.getOptions().put(nameAtt, valueAtt);
                }
            }
        }
    }

    public void setContents(final Contents contents) {
        this.contents = contents;
    }

    @Override
    protected void endElement(String tag, String text) {
        if (tag.equals("contents-item")) {
            currentItem = null;
        } else if (tag.equals("contents-screen")) {
            currentScreen = null;
        } else if (tag.equals("title")) {
            // The innermost open container receives the title: an item first, then a screen, then
            // the contents itself.
            if (currentItem != null) {
                currentItem.getTitles().addEntry(lang, text);
            } else if (currentScreen != null) {
                currentScreen.getTitles().addEntry(lang, text);
            } else {
                contents.getTitles().addEntry(lang, text);
            }
        } else if (tag.equals("subtitle")) {
            // Subtitles are kept only on items; outside an item the text is dropped.
            if (currentItem != null) {
                currentItem.getSubtitles().addEntry(lang, text);
            }
        } else if (tag.equals("image-filename")) {
            if (currentItem != null) {
                currentItem.setImageFilename(text);
            }
        }
    }
}
