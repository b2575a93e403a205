package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

import org.renvaren.app.lib.common.util.StringUtils;

@SuppressWarnings("serial")
public class ContentList extends ArrayList<ContentEntry>
{
	public ContentList()
	{
	}
	
	/** Returns the first id in the list */
	public String getFirstId()
	{
		// An empty list gives "", not null.
		return this.size() > 0 ? this.get(0).getId() : "";
	}
	
	/** Adds an entry with the specified id */
	public ContentEntry addEntry(String id)
	{
		ContentEntry entry = new ContentEntry(id);
		add(entry);
		return entry;
	}

	/** Adds an entry with ContentKind 'kind' */
	public ContentEntry addEntryOfKind(ContentKind kind)
	{
		String id = nextIdForKind(kind);
		ContentEntry entry = new ContentEntry(id);
		entry.setKind(kind);
		add(entry);
		return entry;
	}
	
	/** Returns the id of the selected entry, if any, or the first in the list */
	public String getSelectedId()
	{
		ContentEntry entry = getSelectedEntry();
		// Falls back to the first id, so the result is "" only when nothing is selected and the
		// list is empty.
		return (entry != null) ? entry.getId() : getFirstId();
	}
	
	/** Returns the id for a new entry of type 'kind' */
	public String nextIdForKind(ContentKind kind)
	{
		// With two entries of a kind already present, the new id is that kind's code followed by
		// "3". Ids come from the current count, so after a removal a new id can match an existing
		// one.
		return kind.getCode() + Integer.toString(countKind(kind)+1);
	}

	/** Searches the selection list for the specified id.  Returns null
	 * if not found
	 */
	public ContentEntry findEntry(String id)
	{
		ContentEntry found = null;
		// An empty id finds nothing. If ids repeat, the first match wins.
		if (StringUtils.isNotEmpty(id)) {
			for (ContentEntry entry: this) {
				String ck = entry.getId();
				if (ck.equals(id)) {
					found = entry;
					break;
				}
			}
		}
		return found;
	}

	/** Returns the number of items of the specified kind */
	public int countKind(ContentKind kind)
	{
		int count = 0;
		for (ContentEntry entry: this) {
			if (entry.getKind() == kind) {
				count++;
			}
		}
		return count;
	}

	/** Returns the selected ContentEntry, if any */
	public ContentEntry getSelectedEntry()
	{
		ContentEntry found = null;
		for (ContentEntry entry: this) {
			// Only the first selected entry is returned, even if several are flagged.
			if (entry.isSelected()) {
				found = entry;
				break;
			}
		}
		
		return found;
	}
	
}
