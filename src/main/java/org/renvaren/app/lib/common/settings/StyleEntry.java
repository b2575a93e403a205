package org.renvaren.app.lib.common.settings;

/**
 * An entry in the Stylesheet info section
 */
public class StyleEntry {

	/** Style name, e.g. ".page" */
	private String selector;
	
	/** Optional label */
	private String label;
	
	/** Style definition,
	 * e.g. "font-size: normal; padding: 3em 3em 5em 3em;..." */
	private  String style;

	/** Constructor */
	public StyleEntry() {
		// All three start as "" so that StyleEntryList can compare them without null checks.
		this.selector = "";
		this.label = "";
		this.style = "";
	}

	/** Gets the selector */
	public String getSelector()
	{
		return this.selector;
	}

	/** Gets the label */
	public String getLabel()
	{
		return this.label;
	}

	/** Sets the selector */
	public void setSelector(String selector)
	{
		this.selector = selector;
	}

	/** Gets the style */
	public String getStyle()
	{
		return this.style;
	}

	/** Sets the label */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/** Sets the style */
	public void setStyle(String style)
	{
		this.style = style;
	}
}
