package org.renvaren.app.lib.common.settings;

/**
 * An entry denotes a language and the names used by the app for that language.
 */
public class Language {

	/** Code */
	private String code;

	/** Right to Left flag */
	private boolean rtl = true;
	
	/** Texts */
	private TextEntries texts;

	/** What the language is used for */
	private LanguageScope scope = LanguageScope.TEXT;

	/** Font family for the language's texts */
	private String fontFamily = "";
	
	/** Constructor */
	public Language(String code) {
		this.code = code;
		// Each language owns its own text list, which starts empty.
		this.texts = new TextEntries();
	}
	
	/** Returns the language code */
	public String getCode()
	{
		return this.code;
	}
	
	/** Sets the text for a key, adding the key if it is missing */ 
	public TextEntry putText(String key, String value)
	{
		// An existing key gets its value replaced, so keys are not duplicated through this method.
		return texts.putValue(key,  value);
	}
	
	public void setScope(LanguageScope scope)
	{
		this.scope = scope;
	}

	public boolean isInterfaceLanguage()
	{
		// Only INTERFACE counts. The default scope is TEXT, so a new language is not an interface
		// language until setScope is called.
		return this.scope == LanguageScope.INTERFACE;
	}

	public String getFontFamily()
	{
		return this.fontFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}

	/** Returns the list with text entries */
	public TextEntries getTexts()
	{
		return this.texts;
	}
}
