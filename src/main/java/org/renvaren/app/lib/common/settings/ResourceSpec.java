package org.renvaren.app.lib.common.settings;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * This class represents a resource in the app
 */
public class ResourceSpec {
	/** Resource label */
	private String label = null;
	
	/** Resource main path */
	private String primaryPath;

	/** Resource secondary path */
	private String secondaryPath;
	
	/** The version number for the content (if any) */
	private String version;

	/** Code to denote the type of the resource */
	private String typeCode = "";

	/** The volume in percent */
	private int volume = 100;

	/** The duration of the audio */
	private int duration = 0;

	/** Where the resource is downloaded from */
	private String url;
	
	/** Constructor */
	public ResourceSpec() {
	}

	/** Returns the resource label */
	public String getLabel()
	{
		// Starts null, unlike typeCode, which starts as "".
		return this.label;
	}

	/** Sets the volume in percent */
	public void setVolume(int value)
	{
		// Only the upper bound is clamped: 150 becomes 100, but negative values are kept.
		this.volume = Math.min(value, 100);
	}

	/** Sets the resource label */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/** Sets the path for the resource (either primary or secondary depending on the flag) */
	public void setPath(String path, boolean isSecondary)
	{
		if (isSecondary) {
			this.secondaryPath = path;
		} else {
			this.primaryPath  = path;
		}
	}

	/** Returns the resource type code */
	public String getTypeCode()
	{
		return this.typeCode;
	}

	/** Sets the duration of the audio */
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	/** Sets the type code for the resource. */
	public void setTypeCode(String typeCode)
	{
		this.typeCode = typeCode;
	}

	/** Returns the ContentKind for the resource */
	public ContentKind getKind()
	{
		ContentKind result = ContentKind.NONE;
		if (typeCode.length() > 0) {
			// Only the first character picks the kind, and the rest of the code is ignored. An
			// empty type code gives NONE.
			String code = typeCode.substring(0, 1);
			result = ContentKind.fromCode(code);
		}
		return result;
	}

	/** Sets the primary path */
	public void setPrimaryPath(String path)
	{
		this.primaryPath = path;
	}
	
	/** Returns the primary path */
	public String getPrimaryPath()
	{
		return this.primaryPath;
	}

	/** Sets the version of the content */
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	/** Returns whether the primary path has a value */
	public boolean hasPrimaryPath()
	{
		return StringUtils.isNotEmpty(this.primaryPath);
	}
	
	/** Returns the version string */
	public String getVersion()
	{
		return this.version;
	}

	/** Returns whether the version string has a value */
	public boolean hasVersion()
	{
		return StringUtils.isNotEmpty(this.version);
	}

	/** Returns the volume in percent */
	public int getVolume()
	{
		return this.volume;
	}

	/** Returns the duration of the audio */
	public int getDuration()
	{
		return this.duration;
	}

	/** Returns whether the resource has a secondary path */
	public boolean hasSecondaryPath()
	{
		return StringUtils.isNotEmpty(this.secondaryPath);
	}

	/** Returns the secondary path */
	public String getSecondaryPath()
	{
		return this.secondaryPath;
	}
	
	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public boolean hasUrl()
	{
		return StringUtils.isNotEmpty(this.url);
	}

	/** Returns the book code (if there is one) */
	public String getBookCode()
	{
		String code = null;
		String path = StringUtils.nullToEmpty(primaryPath);
		int len = path.length();
		// The last three characters, upper-cased, decide, so ".1da" matches too. Paths shorter
		// than three characters cannot match.
		String suffix = path.substring(Math.max(0, len - 3)).toUpperCase();
		if (suffix.equals("1DA") || suffix.equals("2DA")) {
			// Takes the last 10 characters in their original case: "audio/GEN_01.1DA" gives
			// "GEN_01.1DA". A path shorter than 10 is returned whole.
			code = path.substring(Math.max(0, len - 10));
		}
		return code;
	}
}
