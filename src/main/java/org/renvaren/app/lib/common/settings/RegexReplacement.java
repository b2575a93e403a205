package org.renvaren.app.lib.common.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * This class holds a representation of Regex and replacement string.
 */
public class RegexReplacement
{
	/** Name of the rule */
	private String name;
	
	/** The text pattern */
	private String pattern;

	/** The replacement pattern */
	private String replacement;
	
	/** Whether it's enabled */
	private boolean enabled;
	
	/** Constructor */
	public RegexReplacement(String name)
	{
		this.name = name;
		this.pattern = "";
		this.replacement = "";
		this.enabled = true;
	}
	
	/** Sets the regex pattern */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}
	
	/** Sets whether the replacement is enabled or not */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/** Returns the enabled state of this rule */
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	/** Sets the replacement expression */
	public void setReplacement(String replacement)
	{
		this.replacement = replacement;
	}
	
	/** Applies the rule to the text and returns the result */
	public String applyTo(String text)
	{
		// First step rewrites \1-style references as $1, e.g. "\2-\1" becomes "$2-$1". Only a bad
		// pattern is caught; other exceptions propagate.
		try {
			// convert \1 style back-references into $1 style
			String repl = this.replacement.replaceAll("\\\\(\\d)", "\\$$1");  
			// do a few special common replacements
			repl = repl.replace("\\n", "\n");
			// The two-character sequences \n, \r and \t in the stored replacement become real
			// control characters.
			repl = repl.replace("\\r", "\r");
			repl = repl.replace("\\t", "\t");
			// Flags 0: matching is case-sensitive and ^ and $ match only at the ends of the text.
			// The pattern is compiled again on every call.
			Pattern pat = Pattern.compile(this.pattern, 0);
			Matcher m = pat.matcher(text);
			text = m.replaceAll(StringUtils.quoteReplacement(repl));
		} catch(final PatternSyntaxException pse) {
			// invalid pattern: the text is returned unchanged
		}
		return text;
	}
}
