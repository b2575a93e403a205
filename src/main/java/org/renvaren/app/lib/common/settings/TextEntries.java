package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * This class represents a list of text entries for a given language.
 */
@SuppressWarnings("serial")
public class TextEntries extends ArrayList<TextEntry>
{
	/**
	 * Public and not final, so code that assigns it changes the key getDefault looks up.
	 */
	public static String DEFAULT_KEY = "default";

	/** Returns the first non-empty value in the list, or an empty string if there is none */
	public String getFirstNonEmptyValue()
	{
		String value = "";
		for (TextEntry entry: this) {
			if (StringUtils.isNotEmpty(entry.getValue())) {
				value = entry.getValue();
				break;
			}
		}
		return value;
	}
	
	/** Returns the text value for the specified key */
	public String getValue(String name)
	{
		TextEntry entry = findEntry(name);
		// null means the key is absent, which differs from an entry whose value is empty.
		return (entry != null) ? entry.getValue() : null;
	}
	
	/** Returns the text for the default key, else the first non-empty text */
	public String getDefault()
	{
		String value = getValue(DEFAULT_KEY);
		// An empty default entry falls through to the first non-empty value, or "" if there is
		// none.
		return StringUtils.isNotEmpty(value) ? value : getFirstNonEmptyValue();
	}

	/** Adds a new entry with the specified key and value */
	public TextEntry addEntry(String key, String value)
	{
		TextEntry entry = new TextEntry(key, value);
		add(entry);
		return entry;
	}
	
	/** Returns the value for the first entry in the list */
	public String getFirstValue()
	{
		// Returns the first value even when it is empty, and "" for an empty list.
		return (this.size() > 0) ? this.get(0).getValue() : "";
	}
	
	/** Finds (and returns) entry with specified name, or null if not found */
	public TextEntry findEntry(String key)
	{
		TextEntry result = null;
		for (TextEntry entry: this) {
			// Exact, case-sensitive key match; the first match wins.
			if (entry.getKey().equals(key)) {
				result = entry;
				break;
			}
		}
		return result;
	}
	
	/** Sets the value of the entry with the specified key to the specified value, if it exists.
	 * Otherwise returns a new entry added with the specified key and value.
	 */
	public TextEntry putValue(String key, String value)
	{
		TextEntry entry = findEntry(key);
		if (entry == null) {
			// Keys stay unique only if entries are added through putValue, because addEntry does
			// not check for an existing key.
			entry = addEntry(key, value);
		} else {
			entry.setValue(value);
		}
		return entry;
	}
	
	/** Returns whether the specified key exists in the list */
	public boolean hasKey(String key)
	{
		TextEntry entry = findEntry(key);
		return (entry != null);
	}
	
	@Override
	/** Returns true if the data in 'obj' is the same as the data in this object */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof TextEntries) {
			TextEntries collection = (TextEntries)obj;
			// Order is ignored. Only this list's keys are looked up, so with duplicates [a=1, a=1]
			// equals [a=1, b=2].
			result = (collection.size() == size());
			if (result) {
				for (TextEntry entry: this) {
					TextEntry other = collection.findEntry(entry.getKey());
					// The loop runs on after a mismatch, but the result cannot return to true.
					result = ((other != null) &&
							entry.getValue().equals(other.getValue())) ? result : false;
				}
			}
		}
		return  result;
	}
}
