/*
 * Adds the settings-view style rules from a fixed table to the app state's marker set, or updates
 * them if they are already there. Each table row holds a selector, a label and CSS declarations,
 * and a row with an empty selector becomes a heading instead of a marker. A marker that already
 * exists keeps its entry and only takes the table's style, while a missing one is added. Every
 * marker or heading processed ends up with category "text" and the single level APP_LEVEL.
 */
package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;

import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.StyleLevel;

/**
 * Class to hold styles for use in settings views.
 */
public class SettingsStyles {

	/**
	 * Each row is {selector, label, declarations}; the first row has an empty selector, so it is
	 * added as the heading "Settings".
	 */
	private static final String[][] STYLES = new String[][] {
	{ "", "Settings", "" },
	{ "body.settings", "Settings Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 0; margin-right: 0; background-color: BackgroundColor; font-size: 16px;" },
	{ "body.settings-list", "Settings List Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 3px; margin-right: 3px; background-color: DialogBackgroundColor; font-size: 16px;" },
	{ "div.settings-category", "Settings Category", "color: TitlesColor; font-weight:bold; margin-top:12px; margin-left: 6px;" },
	{ "div.settings-item", "Settings Item", "padding: 16px;" },
	{ "div.settings-separator", "Settings Separator", "border-top: 1px solid SettingsSeparatorColor;" },
	{ "div.settings-title", "Settings Item Title", "color: SettingsTitleColor;" },
	{ "div.settings-summary", "Settings Item Summary", "color: SettingsSummaryColor; font-size: 90%; margin-top: 2px;" },
	{ "div.settings-checkbox-right", "Settings Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
	{ "div.settings-list-title", "Settings List Title", "color: TitlesColor; font-size: 20px; font-weight:bold; margin-top:12px; margin-bottom: 16px;" },
	{ "div.settings-list-entry", "Settings List Entry", "margin-top: 16px; margin-bottom: 16px;" },
	{ "div.settings-list-entry-name", "Settings List Entry Name", "color: SettingsTitleColor; font-size: 18px; margin-top: 6px;" },
	{ "div.settings-radio-left", "Settings Radio Button", "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
	};
	
	/** Adds (or updates) the settings styles in the app's markers */
	protected static void addSettingsStyles(AppState appState)
	{
		for (int i = 0; i < STYLES.length; i++) {
			// A new set is built for each row, so no two markers are handed the same set instance.
			EnumSet<StyleLevel> levels = EnumSet.noneOf(StyleLevel.class);
			levels.add(StyleLevel.APP_LEVEL);
			String selector = STYLES[i][0];
			String label = STYLES[i][1];
			String style = STYLES[i][2];
			
			Marker marker;
			
			if (StringUtils.isNotEmpty(selector)) {
				// When getMarker finds an entry, its label is left as it was and only the style is
				// replaced.
				marker = appState.getMarkers().getMarker(selector);
				if (marker != null) {
					marker.setStyle(style);
				} else {
				marker = appState.getMarkers().addMarker(selector, label, style, "text");
				}
				// Both found and newly added markers are enabled, but headings are not.
				marker.setEnabled(true);
			} else {
				marker = appState.getMarkers().addHeading(label);
			}
			// Headings reach this point too, so they also get category "text" and the APP_LEVEL
			// set.
			marker.setCategory("text");
			marker.setLevels(levels);
		}
	}

}
