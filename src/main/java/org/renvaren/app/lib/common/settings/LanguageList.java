package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

/**
 * This class represents a list of languages and their texts.
 */
@SuppressWarnings("serial")
public class LanguageList extends ArrayList<Language>
{
	/** Default language code */
	private String defaultLanguage = "en";

	/** Empty language placeholder */
	private Language emptyLanguage = new Language("");
	
	/** Constructor */
	public LanguageList()
	{
	}
	
	/** Returns the default language code */
	public String getDefaultLanguage()
	{
		// "en" unless setDefaultLanguage is called.
		return this.defaultLanguage;
	}
	
	/** Returns text with key 'key' in language with code 'languageCode' */
	public String getText(String languageCode, String key)
	{
		// null when the language is missing or has no entry for the key.
		String value = null;
		TextEntries texts= findTexts(languageCode);
		if (texts != null) {
			value = texts.getValue(key);
		}
		return value;
	}
	
	/** Adds a new language */
	public Language addLanguage(String languageCode)
	{
		Language language = new Language(languageCode);
		add(language);
		return language;
	}
	
	/**
	* Returns the TextEntries collection (or null if not found)
	*/
	public TextEntries findTexts(String languageCode)
	{
		TextEntries texts = null;
		for (Language language: this) {
			// Language codes compare ignoring case, so "EN" finds "en"; the first match wins. The
			// text key itself is matched case-sensitively.
			if (language.getCode().equalsIgnoreCase(languageCode)) {
				texts = language.getTexts();
				break;
			}
		}
		return texts;
	}
	
	/** Returns the text in language 'languageCode' whose key is the default language code */
	public String getDefaultText(String languageCode)
	{
		// The default language code is used as a text key. For example, with default "en" this
		// returns the text stored under key "en" in the given language.
		return getText(languageCode, getDefaultLanguage());
	}
	
	/** Returns first text entry's value from first one in matching language */
	public String getFirstValue(String languageCode)
	{
		String value = null;
		TextEntries texts = findTexts(languageCode);
		if (texts != null) {
			// Unlike getText, this takes the first entry even if its value is empty. It gives ""
			// for a language with no texts and null for an unknown language.
			value = texts.getFirstValue();
		}
		return value;
	}
	
	/** Finds (and returns) entry with specified key, or null if not found */
	public Language findLanguage(String key)
	{
		Language result = null;
		for (Language lang: this) {
			if (lang.getCode().equalsIgnoreCase(key)) {
				result = lang;
				break;
			}
		}
		return result;
	}
	
	/** Returns language for specified key, adding if missing */
	public Language getOrAddLanguage(String code)
	{
		// Matching ignores case, so getOrAddLanguage("EN") returns an existing "en" entry instead
		// of adding a second one.
		Language entry = findLanguage(code);
		if (entry == null) {
			entry = addLanguage(code);
		}
		return entry;
	}
	
	/** Sets the defaultLanguage */
	public void setDefaultLanguage(String code)
	{
		this.defaultLanguage = code;
	}

	/** Returns whether the specified key exists as a text entry in some language */
	public boolean hasText(String key)
	{
		boolean result = false;
		for (Language lang: this) {
			TextEntries entries = lang.getTexts();
			// Any language counts. Key matching is exact and case-sensitive.
			if (entries.hasKey(key)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
