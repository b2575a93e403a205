/*
 * Pairs a word with optional text. The text starts null until setText is called, and hasText
 * reports whether StringUtils.isNotEmpty accepts the current text.
 */
package org.renvaren.app.lib.core.words;

import org.renvaren.app.lib.common.util.StringUtils;

public class Term {

	private String word;
	private String text;

	public Term(String aword) {
		word = aword;
	}

	public String getWord() {
		return word;
	}

	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}

	public boolean hasText()
	{
		return StringUtils.isNotEmpty(text);
	}


}
