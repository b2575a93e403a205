/*
 * Holds one annotation as mutable fields that are filled in after construction; it may be a
 * highlight, bookmark or note, among other types. The type has no setter, and any other field may
 * stay null. The has-methods report whether a value is present, and they treat an empty title or
 * text the same as a missing one.
 */
package org.renvaren.app.lib.annotation;

import java.util.Date;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.VerseRef;

public class Annotation {
    private AnnotationType type;
    private String title;
    private String text;
    private VerseRef location;
    private Date date;
    private String anchorKey;
    /**
     * The color is stored as text; getColorNumber turns it into a number when annotations are
     * sorted by color.
     */
    private String color;

    public Annotation(AnnotationType type, String color) {
        this.type = type;
        this.color = color;
    }

    public Annotation(AnnotationType type) {
        this.type = type;
    }

    public AnnotationType getType() {
        return type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDate(Date date) {
        this.date = date;
    }
    public void setLocation(VerseRef location) {
        this.location = location;
    }

    public String getText() {
        return text;
    }

    public boolean hasText() {
        return StringUtils.isNotEmpty(text);
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    public VerseRef getLocation() {
        return location;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public Date getDate() { return date; }

    public boolean hasDate() { return date != null; }

    public String getColor() {
        return color;
    }

    /**
     * Parses the stored color text with StringUtils.parseNumber. What comes back for a null or
     * non-numeric color depends on that helper. AnnotationComparator orders by this number.
     */
    public int getColorNumber() {
        return StringUtils.parseNumber(color);
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAnchorKey() {
        return anchorKey;
    }

    public void setAnchorKey(String anchorKey) {
        this.anchorKey = anchorKey;
    }

}
