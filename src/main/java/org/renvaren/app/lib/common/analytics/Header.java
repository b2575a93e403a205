/*
 * Metadata subtype with no members of its own, passed to NodeWalker.walkHeader.
 */
package org.renvaren.app.lib.common.analytics;

public class Header extends Metadata {
}
