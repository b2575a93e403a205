/*
 * Holds the app-wide configuration state for a project: theme, zoom, preferences, marker styles,
 * fonts, languages, content entries and several auxiliary lists. initialize, reached through reset
 * or a subclass, creates fresh collections; until it runs, most collection fields are null and
 * their getters return null. Marker formatting runs from formatMarkerDefault or formatMarkerByKey
 * through formatMarkerValue to resolveMarker, which follows style-sheet names to a theme-specific
 * value. The settings tree is built lazily on first access through the populateSettingsTree hook,
 * which subclasses fill by calling helpers such as addInterfaceLanguageSetting. Zoom bounds come
 * from the abstract getMinZoom and getMaxZoom.
 */
package org.renvaren.app.lib.common;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.contents.ConfigEntry;
import org.renvaren.app.lib.common.settings.Language;
import org.renvaren.app.lib.common.settings.LanguageScope;
import org.renvaren.app.lib.common.settings.AliasGroup;
import org.renvaren.app.lib.common.settings.AliasGroupList;
import org.renvaren.app.lib.common.settings.AnalyticsSettings;
import org.renvaren.app.lib.common.settings.AppSettings;
import org.renvaren.app.lib.common.settings.ContentList;
import org.renvaren.app.lib.common.settings.LanguageList;
import org.renvaren.app.lib.common.settings.LayoutDirection;
import org.renvaren.app.lib.common.settings.LayoutOptions;
import org.renvaren.app.lib.common.settings.LayoutSettings;
import org.renvaren.app.lib.common.settings.PlacementList;
import org.renvaren.app.lib.common.settings.Preference;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.RegexReplacementList;
import org.renvaren.app.lib.common.settings.RowList;
import org.renvaren.app.lib.common.settings.TypedStringMap;
import org.renvaren.app.lib.common.settings.fonts.HistoryList;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.MarkerSet;
import org.renvaren.app.lib.common.settings.styles.Style;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.settings.tree.SettingsItemType;
import org.renvaren.app.lib.common.settings.tree.SettingsListItem;
import org.renvaren.app.lib.common.settings.tree.SettingsTree;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.util.TextCleaner;

public abstract class AppState {
	/**
	 * Starts at the style default theme; initialize never assigns theme or lastTimestamp, so both
	 * keep their values across reset.
	 */
	private String theme = Style.DEFAULT_THEME;
	private List<ConfigEntry> entries;
	private String bookId;
	private PreferenceMap preferences;
	private RowList reservedNames;
	private StyleSheet stylesheet;
	private LayoutOptions layoutOptions;
	private RegexReplacementList syncChanges;
	private HistoryList fonts;
	private ContentList audioSources;
	private LanguageList translations;
	private SettingsTree settingsTree;
	private TypedStringMap prefStore;

	// settings and metadata
	private LayoutOptions settings;
	private AppSettings metadata;
	private MarkerSet markers;
	private AnalyticsSettings analytics;
	
	private long lastTimestamp = 0;
	
	public String getBookId() {
		return bookId;
	}

	public MarkerSet getMarkers() {
		return this.markers;
	}
	
	public String getTheme() {
		return theme;
	}
	
	/**
	 * Exact, case-sensitive comparison with "Dark", so "dark", null and empty all give false.
	 */
	public boolean isDarkTheme()
	{
		String theme = this.getTheme();
		return (StringUtils.isNotEmpty(theme) && theme.equals("Dark"));
	}

	/**
	 * Reads the same "app-layout-direction" preference that the layout-direction setting item uses
	 * as its key, and converts it to the enum through fromKey.
	 */
	public LayoutDirection getLayoutDirection()
	{
		return LayoutDirection.fromKey(this.getPreferences().get("app-layout-direction"));
	}
	
	/**
	 * Built once: the first call creates the tree and runs populateSettingsTree, and later calls
	 * return the cached tree. initialize does not clear this field, so the tree survives reset.
	 */
	public SettingsTree getSettingsTree() {
		if (this.settingsTree == null) {
			this.settingsTree = new SettingsTree();
			this.populateSettingsTree(this.settingsTree);
		}
		return this.settingsTree;
	}

	/**
	 * Hook for subclasses to add setting items; the base version adds nothing.
	 */
	protected void populateSettingsTree(SettingsTree settingsTree)
	{
	}

	/**
	 * Adds a list item only when the preferences contain the "settings-interface-language" flag.
	 * Entry names are the translation keys "Language_" plus the code, and entry values are the
	 * codes, in list order and only for languages flagged as interface languages. Both arrays are
	 * sized by getInterfaceLanguageCount, so that count must equal the number of flagged
	 * languages. Example: en (interface), fr (not), de (interface) give names [Language_en,
	 * Language_de] and values [en, de].
	 */
	protected void addInterfaceLanguageSetting(SettingsTree settingsTree, PreferenceMap prefs)
	{
		if (prefs.containsKey("settings-interface-language")) {
			SettingsListItem item = settingsTree.addItem(SettingsItemType.LIST);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Interface_Language");
			item.setKey("interface-language");
			item.setDefaultValue(this.getTranslations().getDefaultLanguage());
			int count = this.getLanguages().getInterfaceLanguageCount();
			String[] names = new String[count];
			String[] values = new String[count];
			int index = 0;
			for (Language language : this.getLanguages()) {
				if (language.isInterfaceLanguage()) {
					names[index] = "Language_" + language.getCode();
					values[index] = language.getCode();
					index++;
				}
			}
			item.setEntries(names);
			item.setEntryValues(values);
		}
	}

	/**
	 * Offered only when "settings-app-layout-direction" is present. The four choices are fixed,
	 * and the default is whatever direction is currently stored.
	 */
	protected void addLayoutDirectionSetting(SettingsTree settingsTree, PreferenceMap prefs)
	{
		if (prefs.containsKey("settings-app-layout-direction")) {
			SettingsListItem item = settingsTree.addItem(SettingsItemType.LIST);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Layout_Direction");
			item.setKey("app-layout-direction");
			item.setDefaultValue(prefs.get("app-layout-direction"));
			String[] names = new String[4];
			String[] values = new String[4];
			names[0] = "Settings_Layout_Direction_LTR";
			values[0] = LayoutDirection.LEFT_TO_RIGHT.getKey();
			names[1] = "Settings_Layout_Direction_RTL";
			values[1] = LayoutDirection.RIGHT_TO_LEFT.getKey();
			names[2] = "Settings_Layout_Direction_Interface_Language";
			values[2] = LayoutDirection.FROM_INTERFACE_LANGUAGE.getKey();
			names[3] = "Settings_Layout_Direction_Text";
			values[3] = LayoutDirection.FROM_TEXT.getKey();
			item.setEntries(names);
			item.setEntryValues(values);
		}
	}
	
	/**
	 * Calling this forces the lazy settings-tree build.
	 */
	public boolean hasSettings()
	{
		return !this.getSettingsTree().isEmpty();
	}

	public TypedStringMap getPrefStore() {
		return prefStore;
	}
	
	/**
	 * Flags in prefStore read as false when the key is absent.
	 */
	public boolean isLoaded() {
		return this.getPrefStore().getBoolean("grandroid-loaded", false);
	}


	
	public boolean isExpiryShown() {
		return this.getPrefStore().getBoolean("expiry-shown", false);
	}


	public boolean isBackgroundAudioPrepared() {
		return this.getPrefStore().getBoolean("background-audio-file-prepared", false);
	}

	
	public long getLastTimestamp() {
		return lastTimestamp;
	}


	public String formatMarkerByKey(String key, String content, String theme)
	{
		Marker marker = this.getMarkers().getMarker(key);
		return this.formatMarkerValue(marker, content, theme);
	}
	
	public String formatMarker(Marker marker, String content) {
		return this.formatMarkerValue(marker, content, this.getTheme());
	}
	
	/**
	 * A missing marker gives "" rather than null. Otherwise the marker property named by content
	 * is passed through resolveMarker for the given theme.
	 */
	public String formatMarkerValue(Marker marker, String content, String theme) {
		return (marker != null ? this.resolveMarker(marker.getProperty(content), theme) : "");
	}
	
	
	/**
	 * An "input-buttons" value is also parsed into inputButtons before it is stored, which keeps
	 * the alias groups in step with the stored string.
	 */
	public Preference addPreference(String key, String value) {
		if (key.equals("input-buttons"))
			this.setInputButtons(value);
		return this.preferences.addPreference(key, value);
	}
	
	public void reset()
	{
		this.initialize();
	}

	/**
	 * Replaces each collection with a new empty one and seeds reservedNames with seven fixed
	 * names. borderPlacements and syncChanges are left null so that their getters create them on
	 * demand.
	 */
	protected void initialize()
	{
		this.stylesheet = new StyleSheet("main");
		this.entries = new ArrayList<>();
		this.bookId = "";
		this.settings = new LayoutOptions();
		this.layoutOptions = new LayoutOptions();
		this.fonts = new HistoryList();
		// Assigned directly, so 17 is not checked against getMinZoom or getMaxZoom.
		this.zoomLevel = 17;
		this.preferences = new PreferenceMap();
		this.reservedNames = new RowList();
		this.reservedNames.addRow("launcher");
		this.reservedNames.addRow("splash");
		this.reservedNames.addRow("ios-launcher");
		this.reservedNames.addRow("ios-splash");
		this.reservedNames.addRow("illustration");
		this.reservedNames.addRow("border");
		this.reservedNames.addRow("drawer");
		this.borderPlacements = null;
		this.inputButtons = new AliasGroupList();
		this.metadata = new AppSettings();
		this.audioSources = new ContentList();
		this.analytics = new AnalyticsSettings();
		this.syncChanges = null;
		this.markers = new MarkerSet();
		this.languages = new LayoutSettings();
		this.translations = new LanguageList();
		this.prefStore = new TypedStringMap();
	}
	
	// zoom-related
	private int zoomLevel;

	/**
	 * Clamps the level into the range from getMinZoom to getMaxZoom. With bounds 10 and 30, a
	 * request of 40 becomes 30 and 5 becomes 10. If min exceeds max, the min check runs last and
	 * wins.
	 */
	public void setZoomLevel(int level) {
		this.zoomLevel = level;
		if (this.zoomLevel > this.getMaxZoom())
			this.zoomLevel = this.getMaxZoom();
		
		if (this.zoomLevel < this.getMinZoom())
			this.zoomLevel = this.getMinZoom();
	}
	
	
	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}
	

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}
	private String layoutName;
	
	/**
	 * Appends in call order and keeps duplicate keys.
	 */
	public void addEntry(String key, boolean visible)
	{
		this.entries.add(new ConfigEntry(visible, key));
	}

	public void setLoaded (boolean value) {
		this.getPrefStore().setBoolean("grandroid-loaded", value);
	}
	
	/**
	 * Returns "" for a missing marker. Otherwise it returns the raw property, without the style
	 * resolution that formatMarkerValue applies.
	 */
	public String getMarkerValue(String key, String field)
	{
		String value = "";
		Marker marker = this.getMarkers().getMarker(key);
		if (marker != null)
			value = marker.getProperty(field);
		return value;
	}


	public void setExpiryShown (boolean value) {
		this.getPrefStore().setBoolean("expiry-shown", value);
	}

	public LayoutOptions getSettings() {
		return this.settings;
	}

	public boolean hasPreference(String key) {
		return this.preferences.containsKey(key);
	}
	
	// forwarding methods for convenience
	public String formatMarkerDefault(String key, String content)
	{
		return this.formatMarkerByKey(key, content, this.getTheme());
	}

	public ContentList getAudioSources()
	{
		return this.audioSources;
	}

	public AnalyticsSettings getAnalytics()
	{
		return this.analytics;
	}
	
	/**
	 * Clears the previous groups and rebuilds them. After normalizing, the text is split on the
	 * two-character sequence backslash-n, blank groups are skipped, and each group is split on
	 * single spaces into aliases. Example: "a b\nc", with a literal backslash followed by n, gives
	 * the groups [a, b] and [c].
	 */
	public void setInputButtons(String value) {
		this.getPreferences().put("input-buttons", value);
		this.inputButtons.clear();

		String[] groups = StringUtils.normalize(value.trim()).split("\\\\n");
		
		for (String g : groups)
		{
			g = g.trim();
			if (g.length() > 0)
			{
				AliasGroup buttonGroup = this.inputButtons.addAliasGroup();
				String[] aliases = g.split(" ");
				for (String alias : aliases)
				{
					buttonGroup.addAlias(alias.trim());
				}
			}
		}
	}

	
	public void setBackgroundAudioPrepared(boolean value) {
		this.getPrefStore().setBoolean("background-audio-file-prepared", value);
	}
	
	/**
	 * A value starting with "#" is returned as is. Any other value is treated as a style name: if
	 * the stylesheet has that style, its value for the theme replaces it, and a non-"#" result
	 * that differs from the input is resolved again. A final non-"#" value goes through
	 * TextCleaner.clean. Example: a style "Accent" whose Dark value is "#336699" resolves to
	 * "#336699". Null or empty input is returned unchanged.
	 */
	public String resolveMarker(String markerValue, String theme)
	{
		if (StringUtils.isNotEmpty(markerValue)) {
			String newValue = markerValue;
			if (!newValue.startsWith("#")) {
				Style lookupStyle = this.getStylesheet().getStyle(newValue);
				if (lookupStyle != null) {
					newValue = lookupStyle.getValue(theme);
					if (!newValue.startsWith("#") && !newValue.equals(markerValue))
						newValue = this.resolveMarker(newValue, theme);
				}
			}
	
			if (!newValue.startsWith("#"))
				newValue = TextCleaner.clean(newValue);
			return newValue;
		}
		else return markerValue;
	}

	 /**
	  * Registers the code with interface scope and adds the "Language_" plus code key to
	  * translations. These keys match the entry names that addInterfaceLanguageSetting builds.
	  */
	 public Language addLanguage(String code)
     {
     	Language langEntry = new Language(code);
     	langEntry.setScope(LanguageScope.INTERFACE);
     	this.getLanguages().add(langEntry);
     	
     	this.getTranslations().addLanguage("Language_" + code);
		return langEntry;
     }
     
     /**
      * Returns 0 when the marker does not exist.
      */
     public int getMarkerInt(String key, String field)
     {
     	int retVal = 0;
         Marker marker = this.getMarkers().getMarker(key);
         if (marker != null)
         	retVal = marker.getIntProperty(field);
         return retVal;
     }

     
     public void addHiddenEntry(String id)
     {
     	this.addEntry(id, false);
     }
     
     public AppSettings getMetadata() {
		return this.metadata;
	}
	

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public PreferenceMap getPreferences(){
		return this.preferences;
	}

	public void setTheme(String theme)
	{
		this.theme = theme;
	}
	
	public HistoryList getFonts() {
		return this.fonts; 
	}
	
	public boolean hasFonts() {
		return !this.fonts.isEmpty();
	}
	
	
	public int getZoomLevel() {
		return this.zoomLevel;
	}
	
	public abstract int getMinZoom();
	public abstract int getMaxZoom();
	/**
	 * Steps by one only while the level is below max. Unlike setZoomLevel, it does not pull an
	 * out-of-range level back: with max 30, a level of 40 stays 40.
	 */
	public void zoomIn() {
		if (this.zoomLevel < this.getMaxZoom())
			this.zoomLevel++;
	}

	public void zoomOut() {

		if (this.zoomLevel > this.getMinZoom())
			this.zoomLevel--;
	}
		
 	public AliasGroupList getInputButtons()
	{
		return this.inputButtons;
	}
 	
 	private AliasGroupList inputButtons;
		
	
	 public RowList getReservedNames()
	 {
	 	return this.reservedNames;
	 }

	 
	 /**
	  * Does not create the list, unlike getBorderPlacements, so checking has no side effect.
	  */
	 public boolean hasBorderPlacements() {
			return (this.borderPlacements != null && !this.borderPlacements.isEmpty());
		}
		
		public PlacementList getBorderPlacements() {
			if (this.borderPlacements == null)
				this.borderPlacements = new PlacementList();
			return this.borderPlacements;
		}
		

		private PlacementList borderPlacements;
	
		public LayoutSettings getLanguages() {
			return this.languages;
		}

		private LayoutSettings languages;

		public LanguageList getTranslations()
		{
			return this.translations;
		}
		
		/**
		 * Looks up the translations' default language code in the language list.
		 */
		public Language getCurrentLanguageEntry()
		{
			String currentLanguage = this.getTranslations().getDefaultLanguage();
			return this.getLanguages().findLanguage(currentLanguage);
		}
		
		public LayoutOptions getLayoutOptions() {
			return this.layoutOptions;
		}

		/**
		 * Created on first access, since initialize leaves it null.
		 */
		public RegexReplacementList getSyncChanges()
		{
			if (this.syncChanges == null)
				this.syncChanges = new RegexReplacementList();
			
			return this.syncChanges;
		}
		
		public StyleSheet getStylesheet() {
			return this.stylesheet;
		}
		
		public List<ConfigEntry> getEntries() {
			return this.entries;
		}

		/**
		 * Builds a new list on each call. Adding to or removing from that list leaves entries
		 * untouched, but the entry objects themselves are shared.
		 */
		public List<ConfigEntry> getEnabledEntries() {

			List<ConfigEntry> enabledEntries = new ArrayList<>();
			
			for (ConfigEntry entry : this.entries) {
				if (entry.isEnabled())
					enabledEntries.add(entry);
			}
			
			return enabledEntries;
		}
}
