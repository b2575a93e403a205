package org.renvaren.app.lib.document;

/**
 * A mutable label and count pair. The label stays null and the count 0 until they are set.
 */
public class Tally
{
	private String label;
	private int count;

	public String getLabel() { return label; }

	public void setCount(int acount)
	{
		count = acount;
	}

	public void setLabel(String alabel)
	{
		label = alabel;
	}

	public int getCount()
	{
		return count;
	}
}
