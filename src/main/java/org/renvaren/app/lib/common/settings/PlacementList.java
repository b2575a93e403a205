package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

/**
 * A list of Placement objects.
 */
@SuppressWarnings("serial")
public class PlacementList extends ArrayList<Placement>
{
	/** Number of rows and columns */
	private int rowCount;
	/**
	 * Both counts start at 0. They are neither derived from the list size nor checked against it.
	 */
	private int columnCount;
	
	/** Returns the number of rows */
	public int getRowCount()
	{
		return this.rowCount;
	}

	/** Adds a new placement */
	public Placement addPlacement(Position pos, Orientation alignment)
	{
		Placement placement = new Placement(pos, alignment);
		add(placement);
		return placement;
	}
	
	/** Sets the number of rows */
	public void setRowCount(int rows)
	{
		this.rowCount = rows;
	}

	/** Returns the number of columns */
	public int getColumnCount()
	{
		return this.columnCount;
	}
	
	/** Finds (and returns) entry with specified position and alignment, or null if not found */
	public Placement findPlacement(Position pos, Orientation align)
	{
		Placement result = null;
		for (Placement p: this) {
			// Enum values compare by identity. The first placement matching both wins.
			if (p.getPosition() == pos && p.getAlignment() == align) {
				result = p;
				break;
			}
		}
		return result;
	}
	
	/** Sets the number of columns */
	public void setColumnCount(int cols)
	{
		this.columnCount = cols;
	}
}
