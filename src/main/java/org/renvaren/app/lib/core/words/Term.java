package org.renvaren.app.lib.core.words;

import org.renvaren.app.lib.common.util.StringUtils;

public class Term {

	private String word;
	private String gloss;

	public Term(String aword) {
		word = aword;
	}

	public String getWord() {
		return word;
	}

	public void setGloss(String gloss) {
		this.gloss = gloss;
	}
	public String getGloss() {
		return gloss;
	}

	public boolean hasGloss()
	{
		return StringUtils.isNotEmpty(gloss);
	}


}
