/*
 * Each event is passed to every visitor from getVisitors, in that iterable's order. The active
 * test is made again on each call, so switching off between beginWalk and endWalk can deliver
 * beginVisit without a matching endVisit.
 */
package org.renvaren.app.lib.common.analytics;

import org.renvaren.app.lib.common.settings.AnalyticsSettings;

/**
 * Dispatches events to all visitors while enabled in itself and in its settings.
 */
public abstract class NodeWalker {
	private boolean isActive() {
		return isEnabled() && getConfig().isEnabled();
	}

	/**
	 * Fetched anew for every event, so the visitor set may differ from one event to the next.
	 */
	public abstract Iterable<NodeVisitor> getVisitors();

	public void walkHeader(Header header) {
		if (isActive())
			for (NodeVisitor visitor: getVisitors())
				visitor.visitHeader(header);
	}

	public void walkFooter(Footer footer) {
		if (isActive())
			for (NodeVisitor visitor: getVisitors())
				visitor.visitFooter(footer);
	}

	public void walkLink(Link link) {
		if (isActive())
			for (NodeVisitor visitor: getVisitors())
				visitor.visitLink(link);
	}

	public void walkNote(Note note) {
		if (isActive())
			for (NodeVisitor visitor: getVisitors())
				visitor.visitNote(note);
	}

	protected abstract AnalyticsSettings getConfig();
	protected abstract boolean isEnabled();

	public void beginWalk() {
		if (isActive())
			for (NodeVisitor visitor: getVisitors())
				visitor.beginVisit();
	}

	public void endWalk() {
		if (isActive())
			for (NodeVisitor visitor: getVisitors())
				visitor.endVisit();
	}
}
