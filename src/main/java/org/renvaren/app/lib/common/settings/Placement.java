package org.renvaren.app.lib.common.settings;

/**
 * Subclass of Frame that also has a position
 */
public class Placement extends Frame
{
	/** Position of the frame */
	private Position position;
	
	/** Alignment of the frame */
	private Orientation alignment;

	/** Constructor. */
	public Placement(Position position, Orientation alignment)
	{
		// The Frame part is built from "" and two zeros; only position and alignment come from the
		// caller.
		super("", 0, 0);
		this.position = position;
		this.alignment = alignment;
	}
	
	/** Returns the position for this placement. */
	public Position getPosition()
	{
		return position;
	}
	
	/** Returns the alignment for this placement. */
	public Orientation getAlignment()
	{
		return alignment;
	}
}
