/*
 * Creates annotation XML handlers that all add to one shared list. That list must be set through
 * setAnnotations before createHandler is called.
 */
package org.renvaren.app.lib.annotation;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlHandlerFactory;

public class AnnotationXmlHandlerFactory extends XmlHandlerFactory {
    private AnnotationList annotations;

    public void setAnnotations(AnnotationList annotations) {
        this.annotations = annotations;
    }

    @Override
    protected XmlHandler createHandler() {
        AnnotationXmlHandler handler = new AnnotationXmlHandler();
        handler.setAnnotations(annotations);

        return handler;
    }
}
