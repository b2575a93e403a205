/*
 * Builds annotations from parsed XML into a list that must be supplied before parsing starts. An
 * "annotations" element sets the project id, book and chapter for the "annotation" elements after
 * it. Each annotation gets a VerseRef built from those values and narrowed by its section
 * attribute, plus an optional date and color. Nested "title" and "text" elements fill in its title
 * and text when they end. currentAnnotation connects the annotation's start tag to those children
 * and is cleared at its end tag.
 */
package org.renvaren.app.lib.annotation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.document.VerseRef;
import org.xml.sax.Attributes;

public class AnnotationXmlHandler extends XmlHandler {
    private AnnotationList annotations;
    private Annotation currentAnnotation;
    private String collectionId;
    private String bookId;
    private int chapter;

    @Override
    protected void startElement(String elementName, Attributes attributes) {
        if (elementName.equals("annotation")) {
            // When fromName returns null, the annotation is skipped, and its title and text
            // children are ignored because currentAnnotation stays null.
            AnnotationType type = AnnotationType.fromName(attributes.getValue("type"));
            if (type != null) {
                currentAnnotation = new Annotation(type);
                VerseRef location = new VerseRef(collectionId, bookId, chapter);
                currentAnnotation.setLocation(location);
                // The annotation is added to the list at its start tag, so the title and text set
                // later land on the same object.
                annotations.add(currentAnnotation);
                String section = attributes.getValue("section");
                if (StringUtils.isNotEmpty(section)) {
                    currentAnnotation.setAnchorKey(section);
                    // The section value is used both as the anchor key and as the verse range of
                    // the location.
                    currentAnnotation.getLocation().setVerseRange(section);
                }
                // The date pattern is fixed and uses Locale.US, so parsing does not depend on the
                // device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String dateText = attributes.getValue("date");
                if (StringUtils.isNotEmpty(dateText)) {
                    try {
                        Date date = dateFormat.parse(dateText);
                        if (date != null) {
                            currentAnnotation.setDate(date);
                        }
                    } catch(ParseException ex) {
                        // an unreadable date leaves the annotation undated
                    }
                }
                switch(type) {
                    case HIGHLIGHT:
                        String color = attributes.getValue("color");
                        // A highlight without a color attribute keeps a null color.
                        if (color != null) {
                            currentAnnotation.setColor(color);
                        }
                        break;
                }
            }
        } else if (elementName.equals("annotations")) {
            collectionId = attributes.getValue("bc");
            bookId = attributes.getValue("book");
            // The chapter is parsed with StringUtils.parseNumber and applies to every annotation
            // that follows.
            chapter = StringUtils.parseNumber(attributes.getValue("chapter"));
        }
    }

    public void setAnnotations(AnnotationList annotations) {
        this.annotations = annotations;
    }

    @Override
    protected void endElement(String elementName, String text) {
        if (elementName.equals("annotation")) {
            currentAnnotation = null;
        } else if (elementName.equals("text")) {
            if (currentAnnotation != null) {
                currentAnnotation.setText(text);
            }
        } else if (elementName.equals("title")) {
            if (currentAnnotation != null) {
                currentAnnotation.setTitle(text);
            }
        }
    }
}
