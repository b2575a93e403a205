/*
 * Orders in which annotations can be sorted: by reference, date modified or colour.
 */
package org.renvaren.app.lib.annotation;

public enum AnnotationSortOrder {
    REFERENCE,
    DATE_MODIFIED,
    COLOR
}
