/*
 * Holds a project name set through setName and a tag list that starts empty.
 */
package org.renvaren.app.lib.document;

import java.util.ArrayList;
import java.util.List;

public class ProjectInfo {
	private List<String> tags = new ArrayList<String>();
	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
