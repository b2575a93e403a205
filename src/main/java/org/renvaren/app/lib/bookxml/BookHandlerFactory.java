package org.renvaren.app.lib.bookxml;

import org.renvaren.app.lib.document.Project;

/**
 * This SAX2 factory creates an SAX2 handler to manage reading of an XML file
 * and storing its data in a Project object model.
 */
public class BookHandlerFactory extends org.renvaren.app.lib.common.xml.XmlHandlerFactory
{
	// Property variables:
	private String languageCode = "";
	/**
	 * Every handler created gets this same project, so it must be set before createHandler runs.
	 */
	private Project project;

	/**
	 * This constructor initialized the class.
	 */
	public BookHandlerFactory()
	{
	}

	/**
	 * This method sets the language code that is passed on to each new
	 * handler.
	 *
	 * @param inLangCode The language code
	 */
	public void setLanguageCode(String inLangCode)
	{
		languageCode = inLangCode;
	}

	/**
	 * This method sets the project object in which all the data of the XML will
	 * be stored.
	 *
	 * @param inProject The project object
	 */
	public void setProject(Project inProject)
	{
		project = inProject;
	}

	/**
	 * This method creates a new SAX2 handler object to read the book XML files.
	 *
	 * @return A new BookXmlHandler object
	 */
	@Override
	protected org.renvaren.app.lib.common.xml.XmlHandler createHandler()
	{
		// The language code and project are copied into the handler here, so later setter calls do
		// not reach handlers already created.
		BookXmlHandler handler = new BookXmlHandler();

		handler.setProject(project);
		handler.setLanguageCode(languageCode);
		return handler;
	}

}
