package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

/**
 * This class represents a list of providers
 */
@SuppressWarnings("serial")
public class ProviderList extends ArrayList<ProviderEntry>
{
	/** Constructor */
	public ProviderList()
	{
	}

	/** Returns the next id for the specified provider */
	private String nextId(AnalyticsProvider provider)
	{
		// With one GOOGLE entry already present, the next id is "ga2".
		return provider.getCode() + Integer.toString(countByProvider(provider)+1);
	}
	
	/** Adds the specified provider */
	public ProviderEntry addProvider(AnalyticsProvider provider)
	{
		String id = nextId(provider);
		ProviderEntry entry = new ProviderEntry(id);
		entry.setProvider(provider);
		add(entry);
		return entry;
	}
	
	/** Ensure at least it has a Google Analytics provider */
	public void ensureDefaultProvider()
	{
		// Only an empty list gets the default. A list holding any provider, Google or not, is left
		// as it is.
		if (this.isEmpty()) {
			// add a default provider
			ProviderEntry entry = addProvider(AnalyticsProvider.GOOGLE);
			// In an empty list this entry gets id "ga1".
			entry.setName("Provider 1");
		}
	}
	
	/** Returns the number of entries in the list for the specified provider */
	public int countByProvider(AnalyticsProvider provider)
	{
		int count = 0;
		for (ProviderEntry e: this) {
			if (e.getProvider() == provider) {
				count++;
			}
		}
		return count;
	}
}
