package org.renvaren.app.lib.common.html;

/*----------------------------------------------------------------------------------------------
 * Available output modes
 *--------------------------------------------------------------------------------------------*/
public enum OutputMode {
	/**
	 * setMode and reset switch over these values with no default, so a new value needs a case in
	 * both.
	 */
	APP,	// generating html for display in the app
	EPUB,	// generating html for epub file
	HTML	// generating html for display in a browser
}
