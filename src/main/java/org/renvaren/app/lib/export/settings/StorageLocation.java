/*
 * Lists storage locations, each paired with a string key returned by getKey; a static map from key
 * to constant is filled when the enum class loads.
 */
package org.renvaren.app.lib.export.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StorageLocation {
	APP_DATA("app-data"),
	OTHER("other");

	private static final Map<String, StorageLocation> lookup = new HashMap<String, StorageLocation>();
	static
	{
	     for (StorageLocation s : EnumSet.allOf(StorageLocation.class))
     	     lookup.put(s.getKey(), s);
	}

	private String key = "";

	private StorageLocation(String sKey) {
		this.key = sKey;
	}


	public String getKey() {
		return key;
	}
}
