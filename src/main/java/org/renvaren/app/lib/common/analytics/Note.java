/*
 * Metadata subtype with no members of its own, passed to NodeWalker.walkNote.
 */
package org.renvaren.app.lib.common.analytics;

public class Note extends Metadata {
}
