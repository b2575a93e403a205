package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

/**
 * An array of RegexReplacement objects.
 */
@SuppressWarnings("serial")
public class RegexReplacementList extends ArrayList<RegexReplacement>
{
	/** Whether this replacement option is enabled */
	private boolean enabled;
	
	/** Constructor */
	public RegexReplacementList() {
		// Rules start enabled both as a list and individually.
		this.enabled = true;
	}
	
	/** Adds a RegexReplacement and returns it. */
	public RegexReplacement addRule(String name)
	{
		RegexReplacement rule = new RegexReplacement(name);
		add(rule);
		return rule;
	}
	
	/** Sets the enabling flag for the entire set of rules */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/** Applies all of the enabled rules to the specified text and returns the resulting text */
	public String applyAll(String text)
	{
		for (RegexReplacement rep: this) {
			// With the list flag off, every rule is skipped. Rules run in list order, each on the
			// previous rule's output, so reordering can change the result.
			if (this.enabled && rep.isEnabled()) {
				text = rep.applyTo(text);
			}
		}
		return text;
	}
}
