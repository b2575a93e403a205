/*
 * Metadata subtype with no members of its own, passed to NodeWalker.walkFooter.
 */
package org.renvaren.app.lib.common.analytics;

public class Footer extends Metadata {
}
