/*
 * Removes backslash-style inline markup from text and leaves the plain reading text. Each strip
 * method first checks for its marker with contains, so unmarked text comes back unchanged, and
 * only then runs a regex. Patterns are compiled lazily and cached per instance.
 * stripCharacterMarkers reuses one Matcher per instance, so calls on the same instance must not
 * overlap across threads. stripAll chains the passes in a fixed order.
 */
package org.renvaren.app.lib.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.html.HtmlBuilder;
import org.renvaren.app.lib.common.html.OutputMode;

public class TextMarkupStripper extends HtmlBuilder {

	private Pattern crossRefPattern = null;
	private Pattern footnotePattern = null; 
	private Pattern wordMarkerPattern = null;
	private Pattern crossRefTextPattern = null;
	private Pattern figurePattern = null; 
	private Pattern rqPattern = null;
	private Matcher sharedMatcher;
	
	public TextMarkupStripper() {
		super();
	}

	public TextMarkupStripper(OutputMode mode) {
		super(mode);
	}
	

	/**
	 * Runs two passes, each replacing every match with its group 3 content, which unwraps one
	 * level of nesting. "\bd \it word\it*\bd*" becomes "\it word\it*" after the first pass and
	 * "word" after the second; deeper nesting keeps its innermost markers.
	 */
	public static String applyMatcherPasses(String in, Matcher matcher) {
		String source = in;
		for (int i = 0; i < 2; i++) {
			matcher.reset(source);
			StringBuffer sb = new StringBuffer(in.length());
			while (matcher.find())
				matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(3)));
			matcher.appendTail(sb);
			source = sb.toString();
		}
		return source;
	}

	public String stripCharacterMarkers(String in) {
		return applyMatcherPasses(in, this.getCharacterMarkerMatcher());
	}


	public static Matcher createCharacterMarkerMatcher() {
		// Matches a backslash, an optional +, a lowercase-or-digit name, a space or no-break
		// space, then the lazily matched content up to a closing tag with the same + and name
		// through the backreferences. "\+nd Lord\+nd*" yields group 3 "Lord".
		Pattern kPat = Pattern.compile("\\\\(\\+?)([a-z0-9]+)[ \\xA0]([\\s\\S]*?)?(?:\\\\\\1\\2\\*)");
		return kPat.matcher("");
	}

	
	protected Pattern getWordMarkerPattern()
	{
		if (this.wordMarkerPattern == null)
		{
			this.wordMarkerPattern = Pattern.compile("(\\\\w )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\w\\*)",
					 0);
		}
		return this.wordMarkerPattern;
	}

	
	protected Pattern getFigurePattern()
	{
		if (this.figurePattern == null)
		{
			this.figurePattern = Pattern.compile("\\\\fig (.*?)\\\\fig\\*",
					 0);
		}
		return this.figurePattern;
	}

	
	/**
	 * Order matters. Notes, cross references, figures and rq spans are deleted with their content
	 * before the generic character-marker pass, which would otherwise keep the inner text of a
	 * span such as "\f + note\f*".
	 */
	protected String stripAll(String in)
	{
		String text = in;
		text = this.stripFootnotes(text);
		text = this.stripCrossReferences(text);
		text = this.replaceWordMarkers(text);
		text = this.stripFigures(text);
		text = this.stripRqMarkers(text);
		text = this.stripCharacterMarkers(text);
		return text;
	}

	
	/**
	 * Deletes each \f or \ef note together with its caller and body. The "\f" check also passes
	 * for text that contains only "\fig", in which case the regex simply finds nothing.
	 */
	public String stripFootnotes(String in)
	{
		String t = in;
		if (t.contains("\\f"))
		{
			Pattern p = this.getFootnotePattern();
			Matcher m = p.matcher(t);
			StringBuffer sb = new StringBuffer(t.length());
			while (m.find())
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(""));
			}
			m.appendTail(sb);
			t = sb.toString();
		}
		return t;
	}
	

	public String stripCrossReferences(String in)
	{
		String t = in;
		if (t.contains("\\x"))
		{
			Pattern p = this.getCrossRefPattern();
			Matcher m = p.matcher(t);
			StringBuffer sb = new StringBuffer(t.length());
			while (m.find())
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(""));
			}
			m.appendTail(sb);
			t = sb.toString();
		}
		return t;
	}
	

	public String stripCrossRefText(String in)
	{
		String t = in;
		if (t.contains("\\xt"))
		{
			Pattern p = this.getCrossRefTextPattern();
			Matcher m = p.matcher(t);
			StringBuffer sb = new StringBuffer(t.length());
			while (m.find())
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(""));
			}
			m.appendTail(sb);
			t = sb.toString();
		}
		return t;
	}
	

	/**
	 * Keeps only the word before any "|", so "\w grace|x\w*" becomes "grace".
	 */
	public String replaceWordMarkers(String in)
	{
		String t = in;
		if (t.contains("\\w"))
		{
			Pattern p = this.getWordMarkerPattern();
			Matcher m = p.matcher(t);
			StringBuffer sb = new StringBuffer(t.length());
			while (m.find())
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group(2) != null ? m.group(2) : ""));
			}
			m.appendTail(sb);
			t = sb.toString();
		}
		return t;
	}
	

	/**
	 * Removes figures together with their captions; [\s\S] lets a span cross line breaks.
	 */
	public String stripFigures(String in)
	{
		String t = in;
		if (t.contains("\\fig"))
			t = t.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "");
		return t;
	}
	

	protected String stripRqMarkers(String in)
	{
		String t = in;
		if (t.contains("\\rq"))
			t = t.replaceAll("\\\\rq[\\s\\S]*?\\\\rq\\*", "");
		
		return t;
	}
	
	
	protected Pattern getFootnotePattern()
	{
		if (this.footnotePattern == null)
		{
			// Group 2 captures f or ef, so the closing tag must match the opener. Group 3 is the
			// caller token up to the next space, and group 4 is the lazily matched body.
			this.footnotePattern = Pattern.compile("(\\\\(f|ef)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\2\\*)",
												 0);
		}
		return this.footnotePattern;
	}


	protected Pattern getCrossRefPattern()
	{
		if (this.crossRefPattern == null)
		{
			this.crossRefPattern = Pattern.compile("(\\\\(x|ex)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\2\\*)",
												 0);
		}
		return this.crossRefPattern;
	}


	protected Pattern getCrossRefTextPattern()
	{
		if (this.crossRefTextPattern == null)
		{
			// Matches an \xt span with its body, for callers that want cross-reference target text
			// dropped on its own.
			this.crossRefTextPattern = Pattern.compile("\\\\xt[ \\xA0]([\\s\\S\\xA0]*?)\\\\xt\\*",
												 0);
		}
		return this.crossRefTextPattern;
	}

	/**
	 * Created on first use; applyMatcherPasses then resets it for each input.
	 */
	protected Matcher getCharacterMarkerMatcher()
	{
		if (sharedMatcher == null)
		{
			sharedMatcher = createCharacterMarkerMatcher();
		}
		return sharedMatcher;
	}
}
