package org.renvaren.app.lib.common.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base: passes each element to startElement(tag, attributes) and
 * endElement(tag, text), where text is the character data gathered since the
 * last start tag or resetCharacters().
 */
public abstract class XmlHandler extends DefaultHandler {
    private StringBuilder characters = new StringBuilder();
    private List<String> tags = new ArrayList<>();

    protected abstract void startElement(String tag, Attributes attributes);

    protected abstract void endElement(String tag, String text);

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        startElement(qName, attributes);
        tags.add(qName);
        resetCharacters();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        tags.remove(tags.size() - 1);
        endElement(qName, characters.toString());
        resetCharacters();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        characters.append(ch, start, length);
    }

    @Override
    public void endDocument() {
        tags.clear();
        resetCharacters();
    }

    protected String getCharacters() {
        return characters.toString();
    }

    protected void resetCharacters() {
        characters.setLength(0);
    }

    /** Returns the element enclosing the current one, or "" at the root */
    protected String getParentTag() {
        return tags.isEmpty() ? "" : tags.get(tags.size() - 1);
    }

    /** Returns the open elements, outermost first */
    protected List<String> getOpenTags() {
        return tags;
    }
}
