package org.renvaren.app.lib.common.settings;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.styles.MarkerSet;

/**
 *  A class that serves as an in-memory storage place for settings that
 *  control various kinds of application behaviour.
 */
public class AppSettings
{
	/** Access mode for device. */
	private DeviceAccessMode accessMode = DeviceAccessMode.ANY_DEVICE;
	
	/** Access code to open the app in mode "code" */
	private String accessCode;
	
	/** Audio folder setting (stored encoded) */
	private String folderSetting;

	/** Current device ID (for restricted device mode) */
	private String deviceId;
	
	/** Stylesheet rules */
	private StyleEntryList styleRules = new StyleEntryList();
	
	/** All system preferences and settings */
	private PreferenceMap settings = new PreferenceMap();

	/** List of languages (and language-specific texts) available */
	private LanguageList languages;
	
	/** Style markers used by the page displays */
	private MarkerSet resources;
	
	/** Constructor */
	public AppSettings()
	{
		// Stored as strings; getAccessCodeLength reads this key back, so it is 8 until the
		// settings map is changed.
		settings.put("access-code-length", Integer.toString(8));
		settings.put("access-code-algorithm", "B");
		this.languages = new LanguageList();
		this.resources = new MarkerSet();
		// Must run after resources is created, because loadStyleRules adds its markers there.
		loadStyleRules();
	}

	// Static stylesheet rules definitions
	private static final String[][] STYLE_RULES = new String[][] {
		{ "div.title", "Title", "padding-top: 0.4em; padding-bottom: 0.4em; font-size: 120%; font-weight: bold; text-align: center;" },
		{ "img.top-image", "Top image", "display: block; margin-left: auto; margin-right: auto; margin-bottom: 10px;" },
		{ "div.text-line", "Line with text", "padding-top: 0.4em;" },
		{ "div.blank-line", "Blank line", "padding-top: 0;" },
		{ "span.device-id", "Device ID", "font-size: 120%; font-weight: bold;" },
		{ "div.input-form", "Input Form", "padding-top: 0; padding-bottom: 20em;" },
		{ "#input-access-code", "Input Access Code box", "width: 100%; margin-top: 0.3em; font-size: 140%;" },
		{ "#input-device-id", "Input Device ID box", "width: 100%; margin-top: 0.3em; font-size: 130%;" },
		{ "div.button-block", "Button block", "position: absolute; right: 0px; padding-right: 8px;" },
		{ "#submit-button", "Submit button",
			"margin-top: 0.5em; color: #fff; background-color: #26a69a; height: 36px; line-height: 36px; padding: 0 2rem; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;" },
		{ "#submit-button:focus", "Submit button (focussed)", "outline: 0;" }
	};

	/** Loads the stylesheet rules for the page displays */
	public void loadStyleRules()
	{
		// Each row is selector, label, style. A row with an empty selector becomes a heading that
		// uses only the label.
		for (int i = 0; i < STYLE_RULES.length; i++) {
			String selector = STYLE_RULES[i][0];
			String label = STYLE_RULES[i][1];
			String style = STYLE_RULES[i][2];
			
			if (StringUtils.isNotEmpty(selector)) {
				// Markers are added with an empty fourth argument and are enabled at once.
				getResources().addMarker(selector, label, style, "").setEnabled(true);
			} else {
				getResources().addHeading(label);
			}
		}
	}
	
	/** Returns the style rules */
	public StyleEntryList getStyleRules()
	{
		// This list is separate from the markers that loadStyleRules fills, and it starts empty.
		return styleRules;
	}

	/** Sets the access code */
	public void setAccessCode(String code)
	{
		this.accessCode = code;
	}

	/** Sets the access mode */
	public void setAccessMode(DeviceAccessMode mode)
	{
		this.accessMode = mode;
	}

	public DeviceAccessMode getAccessMode()
	{
		return accessMode;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getAccessCode()
	{
		return accessCode;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public boolean hasAccessCode()
	{
		// True only for a non-empty code.
		return StringUtils.isNotEmpty(accessCode);
	}

	/** Return the length (number of digits) of the access code  */
	public int getAccessCodeLength()
	{
		// Returns the constructor's 8 unless the key has been overwritten in the settings map
		// since.
		return settings.getInt("access-code-length");
	}

	public String getFolderSetting()
	{
		return folderSetting;
	}

	public void setFolderSetting(String folderSetting)
	{
		this.folderSetting = folderSetting;
	}

	/** Returns the settings */
	public PreferenceMap getSettings()
	{
		return settings;
	}
	
	/** Returns the list of languages */
	public LanguageList getLanguages()
	{
		return languages;
	}
	
	/** Returns the list of resources */
	public MarkerSet getResources()
	{
		return resources;
	}
}
