/*
 * Supplies a new ContentsParser for each handler request and passes it the Contents set
 * beforehand. If setContents has not been called, the handlers it creates hold null.
 */
package org.renvaren.app.lib.contents;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlHandlerFactory;

public class ContentsParserFactory extends XmlHandlerFactory {
    private Contents contents;

    public void setContents(final Contents contents) {
        this.contents = contents;
    }

    @Override
    protected XmlHandler createHandler() {
        ContentsParser handler = new ContentsParser();
        handler.setContents(contents);
        return handler;
    }
}
