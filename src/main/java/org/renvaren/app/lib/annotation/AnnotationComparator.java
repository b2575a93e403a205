/*
 * Orders annotations for display under a sort order fixed at construction. Reference order
 * compares the book's position within its project, then the chapter, then the starting verse. Date
 * order puts newer annotations first. Color order sorts by the parsed color number, lowest first.
 * Annotations that lack a location or a date go after those that have one. Ties return 0, so the
 * stable Collections.sort keeps their input order.
 */
package org.renvaren.app.lib.annotation;

import java.util.Comparator;

import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.VerseRef;

/**
 * This is a raw Comparator, so compare casts both arguments to Annotation; passing any other
 * object throws ClassCastException.
 */
public class AnnotationComparator implements Comparator {
    private Project project;
    private AnnotationSortOrder sortOrder;

    public AnnotationComparator(Project project, AnnotationSortOrder sortOrder) {
        this.project = project;
        this.sortOrder = sortOrder;
    }

    /**
     * Finds the book's position in the project named by the prefix. An unknown prefix yields -1,
     * which sorts before every book with a non-negative index.
     */
    private int bookIndex(String prefix, String book) {
        Project2 p = project.getProject(prefix);
        return (p != null) ? p.getBookIndex(book) : -1;
    }

    private int compareByReference(Annotation a, Annotation b) {
        if (a.hasLocation() && b.hasLocation()) {
            VerseRef refa = a.getLocation();
            VerseRef refb = b.getLocation();
            int ianum = bookIndex(refa.getPrefix(), refa.getBook());
            int ibnum = bookIndex(refb.getPrefix(), refb.getBook());
            if (ianum > ibnum) {
                return 1;
            } else if (ianum < ibnum) {
                return -1;
            }
            if (refa.getOriginalChapter() > refb.getOriginalChapter()) {
                return 1;
            } else if (refa.getOriginalChapter() < refb.getOriginalChapter()) {
                return -1;
            }
            if (refa.getVerseStart() > refb.getVerseStart()) {
                return 1;
            } else if (refa.getVerseStart() < refb.getVerseStart()) {
                return -1;
            }
        } else if (a.hasLocation() != b.hasLocation()) {
            return a.hasLocation() ? -1 : 1;      // those without a location come last
        }
        return 0;
    }

    public int compareBySort(Annotation a, Annotation b) {
        switch (sortOrder) {
            case REFERENCE:
                return compareByReference(a, b);
            case DATE_MODIFIED:
                // When both are dated, the later date returns -1 so the newest comes first, and
                // equal dates fall through to 0. When only one is dated, the dated one comes
                // first. When neither is dated, they tie.
                if (a.hasDate() && b.hasDate()) {
                    if (a.getDate().after(b.getDate())) {
                        return -1;
                    } else if (a.getDate().before(b.getDate())) {
                        return 1;
                    }
                } else if (!a.hasDate()) {
                    if (b.hasDate()) {
                        return 1;
                    }
                } else {
                    return -1;
                }
                break;
            case COLOR:
                if (a.getColorNumber() > b.getColorNumber()) {
                    return 1;
                } else if (a.getColorNumber() < b.getColorNumber()) {
                    return -1;
                }
                break;
        }
        return 0;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareBySort((Annotation) a, (Annotation) b);
    }
}
