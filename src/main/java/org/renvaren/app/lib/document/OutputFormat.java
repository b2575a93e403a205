/*
 * Names the two output formats, SFM and HTML.
 */
package org.renvaren.app.lib.document;

public enum OutputFormat {
	SFM, HTML;
}
