/*
 * Parses a UTF-8 XML stream with SAX and hands it to a fresh handler from createHandler on each
 * call. Parser setup failures and SAX errors are rethrown as IOException with the cause kept, so
 * callers catch only one exception type.
 */
package org.renvaren.app.lib.common.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Creates a handler and parses an XML stream with it */
public abstract class XmlHandlerFactory {

    protected abstract XmlHandler createHandler();

    public void parse(InputStream input) throws IOException {
        try {
            InputSource source = new InputSource(input);
            source.setEncoding("UTF-8");
            SAXParserFactory.newInstance().newSAXParser().parse(source, createHandler());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }
}
