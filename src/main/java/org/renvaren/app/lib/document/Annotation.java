/*
 * Carries a key, a value and free text. The copy constructor takes the three references from
 * another annotation, and appendText grows the text with single-space separators.
 */
package org.renvaren.app.lib.document;

import org.renvaren.app.lib.common.util.StringUtils;

public class Annotation {

	private String key;
	public String getKey() {
		return key;
	}
	private String value;

	private String text;

	public Annotation(String akey, String avalue, String atext)
	{
		key = akey;
		value = avalue;
		text = atext;
	}

	/**
	 * The copy shares the same String instances, which is harmless because strings are immutable.
	 */
	public Annotation(Annotation a)
	{
		key = a.getKey();
		value = a.getValue();
		text = a.getText();
	}

	/**
	 * Appends with one space when text is non-empty, so "a" plus "b" becomes "a b". Otherwise the
	 * text is replaced outright by atext.
	 */
	public void appendText(String atext)
	{
		if (StringUtils.isNotEmpty(text))
			text += " " + atext;
		else
			text = atext;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	public boolean hasText() {
		return StringUtils.isNotEmpty(text);
	}
}
