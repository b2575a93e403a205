/*
 * A list of annotations with helpers that find, add and remove entries by type together with
 * anchor key, and also by date. The anchor key comes from the word of the Term an annotation was
 * created from, or from the section attribute when it is read from XML. Lookups return the first
 * match in list order. Removals collect their matches first and then call removeAll, so the list
 * is never changed while it is being iterated.
 */
package org.renvaren.app.lib.annotation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.core.words.Term;
import org.renvaren.app.lib.core.words.TermList;

public class AnnotationList extends ArrayList<Annotation> {

    /**
     * Returns null rather than an empty list when nothing matches, so callers must check for null.
     * Annotations with a null anchor key never match.
     */
    public AnnotationList filterByKeyAndType(String key, AnnotationType annotationType) {
        AnnotationList list = null;
        for (Annotation annotation: this) {
            if (annotation.getType() == annotationType) {
                String anchorKey = annotation.getAnchorKey();
                if (anchorKey != null) {
                    if (anchorKey.equals(key)) {
                        if (list == null) {
                            list = new AnnotationList();
                        }
                        list.add(annotation);
                    }
                }
            }
        }
        return list;
    }

    private Annotation findByTypeAndKey(AnnotationType annotationType, String key) {
        for (Annotation annotation: this) {
            if (annotation.getType() == annotationType) {
                String anchorKey = annotation.getAnchorKey();
                if (anchorKey != null) {
                    if (anchorKey.equals(key)) {
                        return annotation;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or empty key removes nothing. Otherwise every annotation of the type with that key is
     * removed, not only the first.
     */
    public void removeByKey(AnnotationType annotationType, String key) {
        if (StringUtils.isNotEmpty(key)) {
            List<Annotation> removeAnnotations = new ArrayList<Annotation>();
            for (Annotation annotation: this) {
                if (annotation.getType() == annotationType) {
                    String anchorKey = annotation.getAnchorKey();
                    if (anchorKey != null) {
                        if (anchorKey.equals(key)) {
                            removeAnnotations.add(annotation);
                        }
                    }
                }
            }
            removeAll(removeAnnotations);
        }
    }

    /**
     * Compares dates with Date.equals, which means to the millisecond. A null date removes
     * nothing.
     */
    public void removeByDate(AnnotationType annotationType, Date date) {
        if (date != null) {
            List<Annotation> removeAnnotations = new ArrayList<Annotation>();
            for (Annotation annotation: this) {
                if (annotation.getType() == annotationType) {
                    if (annotation.hasDate()) {
                        if (annotation.getDate().equals(date)) {
                            removeAnnotations.add(annotation);
                        }
                    }
                }
            }
            removeAll(removeAnnotations);
        }
    }

    public Annotation findHighlight(String word) {
        return findByTypeAndKey(AnnotationType.HIGHLIGHT, word);
    }

    public void removeHighlights(TermList highlights) {
        for (Term term: highlights) {
            removeByKey(AnnotationType.HIGHLIGHT, term.getWord());
        }
    }
    /**
     * All of type, date and anchor key must match. The date argument must not be null, because
     * equals is called on it.
     */
    public Annotation findAnnotation(AnnotationType annotationType, String anchorKey, Date date) {
        for (Annotation annotation: this) {
            if (annotation.getType() == annotationType) {
                if (date.equals(annotation.getDate())) {
                    String anchorKey2 = annotation.getAnchorKey();
                    if (anchorKey2 != null) {
                        if (anchorKey2.equals(anchorKey)) {
                            return annotation;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The bookmark takes the term's text as its own text and has no location.
     */
    public Annotation addBookmark(Term term, String title, Date date) {
        Annotation annotation = new Annotation(AnnotationType.BOOKMARK);
        annotation.setAnchorKey(term.getWord());
        annotation.setDate(date);
        annotation.setTitle(title);
        annotation.setText(term.getText());
        this.add(annotation);
        return annotation;
    }

    public AnnotationList getBookmarks(String anchorKey) {
       return filterByKeyAndType(anchorKey, AnnotationType.BOOKMARK);
    }

    /**
     * Creates one highlight per term, all sharing the date and the color, which is stored as
     * decimal text (3 becomes "3"). A term without text leaves that highlight's text null.
     */
    public void addHighlights(TermList highlights, int color, Date date) {
        for (Term term: highlights) {
            Annotation annotation = new Annotation(AnnotationType.HIGHLIGHT, Integer.toString(color));
            annotation.setAnchorKey(term.getWord());
            annotation.setDate(date);
            if (term.hasText()) {
                annotation.setText(term.getText());
            }
            this.add(annotation);
        }
    }

    /**
     * Unlike bookmarks and highlights, a note carries a location as well as an anchor key.
     */
    public void addNote(VerseRef location, Term term, String text, Date date) {
        Annotation annotation = new Annotation(AnnotationType.NOTE);
        annotation.setLocation(location);
        annotation.setAnchorKey(term.getWord());
        annotation.setDate(date);
        annotation.setText(text);
        this.add(annotation);
    }

    public AnnotationList getNotes(String anchorKey) {
        return filterByKeyAndType(anchorKey, AnnotationType.NOTE);
    }

}
