package org.renvaren.app.lib.common.settings;

/**
 * Plain holder of page texts. Every field starts as "" and the setters turn null into "", so
 * fields set through them are never null.
 */
public class PageText
{
	/** Heading text */
	private String heading = "";

	/** Caption text */
	private String caption = "";
	
	/** Body text */
	private String body = "";

	/** Footer text */
	private String footer = "";
	
	/** Extra text */
	private String extra = "";
	
	/** Link text */
	private String link = "";
	
	/** Constructor */
	public PageText()
	{
		
	}
	
	/** Sets the text for the page header */
	public void setHeading(String text)
	{
		this.heading = (text == null) ? "" : text;
	}
	
	/** Sets the text for the page body */
	public void setBody(String text)
	{
		this.body = (text == null) ? "" : text;
	}
	
	/** Sets the text for the page footer */
	public void setFooter(String text)
	{
		this.footer = (text == null) ? "" : text;
	}
	
	/** Sets the link for the link on the page */
	public void setLink(String text)
	{
		this.link = (text == null) ? "" : text;
	}
}
