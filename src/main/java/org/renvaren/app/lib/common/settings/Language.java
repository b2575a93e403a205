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
	
	/** Constructor */
	public Language(String code) {
		this.code = code;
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
		return texts.putValue(key,  value);
	}
	
	/** Returns the list with text entries */
	public TextEntries getTexts()
	{
		return this.texts;
	}
}
