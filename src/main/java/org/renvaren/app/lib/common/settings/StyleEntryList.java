package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

import org.renvaren.app.lib.common.util.StringUtils;

/** List of StyleEntry objects */
@SuppressWarnings("serial")
public class StyleEntryList extends ArrayList<StyleEntry>
{
	/** Constructor */
	public StyleEntryList()
	{
	}
	
	/** Adds an entry with the specified selector */
	public StyleEntry addEntry(String name)
	{
		// Does not check for an existing selector; hasSelector tells whether one is already
		// present.
		StyleEntry entry = new StyleEntry();
		entry.setSelector(name);
		add(entry);
		return entry;
	}
	
	/** Returns whether an entry with the specified selector (ignoring case) is in the list */
	public boolean hasSelector(String value)
	{
		boolean result = false;
		// An empty value always gives false, even when some entry has an empty selector.
		if (StringUtils.isNotEmpty(value)) {
			for (StyleEntry entry: this) {
				if (entry.getSelector().equalsIgnoreCase(value)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/** Returns whether an entry with the specified label (ignoring case) is in the list */
	public boolean hasLabel(String value)
	{
		boolean result = false;
		// An empty value always gives false, as in hasSelector.
		if (StringUtils.isNotEmpty(value)) {
			for (StyleEntry entry: this) {
				if (entry.getLabel().equalsIgnoreCase(value)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
