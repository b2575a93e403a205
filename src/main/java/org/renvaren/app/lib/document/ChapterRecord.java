/*
 * Defines ChapterRecord as a subclass of Entry that adds no members of its own.
 */
package org.renvaren.app.lib.document;

public class ChapterRecord extends Entry {
}
