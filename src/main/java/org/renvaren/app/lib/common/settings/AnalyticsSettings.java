package org.renvaren.app.lib.common.settings;

/**
 *  A class that serves as an in-memory storage place for the settings controlling
 *   analytics in the app.
 */
public class AnalyticsSettings
{
	/** Is analytics enabled or disabled */
	private boolean enabled = false;
	
	/** The analytics providers in use */ 
	private ProviderList providers = new ProviderList();

	/** Constructor */
	public AnalyticsSettings()
	{
	}

	/** Sets whether analytics is enabled or disabled */
	public void setEnabled(boolean enabled)
	{
		// Only the flag changes; the provider list is kept whether analytics is on or off.
		this.enabled = enabled;
	}
	
	/** Returns whether analytics is enabled or disabled */
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	/* Returns the list of providers */
	public ProviderList getProviders()
	{
		// Returns the live list, so callers that add providers change these settings directly.
		return this.providers;
	}
}
