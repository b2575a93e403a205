/*
 * A string-to-string map that stores ints and booleans as text and reads them back, using a
 * default when the key is missing or empty.
 */
package org.renvaren.app.lib.common.settings;

import java.util.HashMap;

import org.renvaren.app.lib.common.util.StringUtils;

public class TypedStringMap extends HashMap<String, String>
{
	public TypedStringMap()
	{
	}
	
	// Integers
	
	public int getInt(String key, int defaultValue)
	{
		String value = this.get(key);
		// The default covers only a missing or empty value; text such as "8a" makes parseInt throw
		// NumberFormatException.
		return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
	}
	
	// Booleans
	
	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = this.get(key);
		// Only the exact text "true" gives true, so "TRUE" or "yes" give false, not the default.
		return StringUtils.isNotEmpty(value) ? (value.equals("true") ? true : false) : defaultValue;
	}

	public void setInt(String key, int value)
	{
		this.put(key, Integer.toString(value));
	}
	
	public void setBoolean(String key, boolean value)
	{
		this.put(key,  (value ? "true" : "false"));
	}
}
