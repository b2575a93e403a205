package org.renvaren.app.lib.document;

import java.util.ArrayList;

/** The section headings of a document, each with its page number */
public class EntryList extends ArrayList<Tally>
{
}
