package org.renvaren.app.lib.common.analytics;

/**
 * Consumer of the events dispatched by a NodeWalker.
 */
public interface NodeVisitor
{
	/**
	 * NodeWalker calls this from beginWalk, and endVisit from endWalk.
	 */
	public void beginVisit();
	public void visitHeader(Header header);
	public void visitFooter(Footer footer);
	public void visitLink(Link link);
	public void visitNote(Note note);
	public void endVisit();
}
