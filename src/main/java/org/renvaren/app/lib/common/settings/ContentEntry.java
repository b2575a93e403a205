package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;

/**
 * One item of a ContentList. All text fields start as "" rather than null, and equals calls
 * methods on them, so they are expected to stay non-null.
 */
public class ContentEntry {
	/** The id of the entry */
	private String id;
	
	/** Title of the node */
	private String title;
	
	/** Whether this node is currently selected */
	private boolean selected;
	
	/** The type of node this is. */
	private ContentKind kind;
	
	/** The subtitle for the node */
	private String subtitle;
	
	/** Description of the node */
	private String description;
	
	/** The URL of an image for the node */
	private String imageUrl;
	
	/** A URL link for the node */
	private String link;

	/** For FCBH sources: the key for the Digital Bible Platform and the id of the recording */
	private String apiKey = "";
	/**
	 * Both start empty rather than null.
	 */
	private String damId = "";

	/** Constructor */
	public ContentEntry(String id)
	{
		this.id = id;
		this.title = "";
		this.selected = false;
		this.kind = ContentKind.NONE;
		this.subtitle = "";
		this.description = "";
		this.imageUrl = "";
		this.link = "";
	}

	/** Returns the id of the entry */
	public String getId()
	{
		return this.id;
	}

	/** Sets the title */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/** Sets whether this is selected or not */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/** Sets the type of entry */
	public void setKind(ContentKind kind)
	{
		this.kind = kind;
	}

	/** Returns the title */
	public String getTitle()
	{
		return this.title;
	}

	/** Sets the subtitle */
	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	/** Returns whether this is selected */
	public boolean isSelected()
	{
		return this.selected;
	}

	/** Sets the description */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/** Returns the subtitle */
	public String getSubtitle()
	{
		return this.subtitle;
	}

	/** Sets the image URL */
	public void setImageUrl(String url)
	{
		this.imageUrl = url;
	}

	/** Returns the content kind of this entry */
	public ContentKind getKind()
	{
		return this.kind;
	}

	/** Sets the link */
	public void setLink(String url)
	{
		link = url;
	}

	/** Returns the description */
	public String getDescription()
	{
		return this.description;
	}

	/** Returns the image URL */
	public String getImageUrl()
	{ 
		return this.imageUrl;
	}

	/** Returns the link this object. */
	public String getLink()
	{
		return this.link;
	}
	
	public String getApiKey()
	{
		return this.apiKey;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public String getDamId()
	{
		return this.damId;
	}

	public void setDamId(String damId)
	{
		this.damId = damId;
	}

	/** Returns whether this entry can be a download or folder */
	public boolean isFolderOrDownload()
	{
		boolean result = false;
		// FCBH counts as both folder-or-download and downloadable. The set is built on every call.
		EnumSet<ContentKind> set = EnumSet.of(ContentKind.DOWNLOAD, ContentKind.FOLDER, ContentKind.FCBH);
		if (set.contains(kind)) {
			result = true;
		}
		return result;
	}

	/** Returns whether this entry can be loaded as a download */
	public boolean isDownloadable()
	{
		boolean result = false;
		// Same kinds as isFolderOrDownload except FOLDER, so a folder is never downloadable.
		EnumSet<ContentKind> set = EnumSet.of(ContentKind.DOWNLOAD, ContentKind.FCBH);
		if (set.contains(kind)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Compares title, subtitle, description, image URL, link, selection and kind. The id, apiKey
	 * and damId are ignored, so entries with different ids can be equal.
	 */
	@Override
	/**
	 * Returns true if 'obj' has the same values for its data members
	 * as this object does (the id is not compared)
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof ContentEntry) {
			ContentEntry other = (ContentEntry)obj;
			// The other entry's title, subtitle, description, image URL and link are dereferenced,
			// so they must be non-null.
			result = other.getTitle().equals(getTitle()) &&
					other.getSubtitle().equals(getSubtitle()) &&
					other.getDescription().equals(getDescription()) &&
					other.getImageUrl().equals(getImageUrl()) &&
					other.getLink().equals(getLink()) &&
					(other.isSelected() == isSelected()) &&
					other.getKind() == getKind();

		}
		return result;
	}
}
