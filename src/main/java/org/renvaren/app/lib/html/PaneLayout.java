/*
 * Enumerates pane arrangements, each paired with a string key, and maps keys back to constants
 * through a map filled when the enum loads.
 */
package org.renvaren.app.lib.html;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PaneLayout {
	SINGLE_PANE   ("single"),
	TWO_PANE      ("two"),
	VERSE_BY_VERSE("verse-by-verse");
	
	private static final Map<String, PaneLayout> lookup = new HashMap<String, PaneLayout>();
	
	static
	{
	     for (PaneLayout s : EnumSet.allOf(PaneLayout.class))
     	     lookup.put(s.getKey(), s);
	}

	/**
	 * Returns null for a null or unknown key; "two" gives TWO_PANE, but "Two" gives null.
	 */
	public static PaneLayout fromKey(String key) {
		
		PaneLayout pl = null;
		if (key != null)
			pl = PaneLayout.lookup.get(key);
		return pl;
	}


	
	private String key = "";

	private PaneLayout(String sKey) {
		this.key = sKey;
	}


	public String getKey() {
		return this.key;
	}
}
