/*
 * Lists the kinds of content a document can hold, each tied to a string key, and builds a
 * key-to-constant map once when the class loads.
 */
package org.renvaren.app.lib.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentType {
	DEFAULT("default"), PICTURE_STORY("story"), SONG_BOOK("songs"), AUDIO_ONLY("audio-only"), GLOSSARY("glossary"), UNDEFINED("undefined");

	// map for reverse lookup by key
	private static final Map<String, ContentType> BY_KEY = new HashMap<String, ContentType>();
	static {
	    for (ContentType  e : EnumSet.allOf(ContentType.class)) {
	        BY_KEY.put(e.getKey(), e);
	    }
	}

	private String key;
	
    private ContentType(String key) {
        this.key = key;
    }
	
    public static ContentType fromKey(String key) {
        // The null check skips the map lookup; an unknown key also gives null, since HashMap.get
        // finds no entry.
        return key != null ? BY_KEY.get(key) : null;
    }
    
    public String getKey() {
    	return this.key;
    }
}
