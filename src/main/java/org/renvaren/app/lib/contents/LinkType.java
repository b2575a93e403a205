/*
 * Link kinds, each with its string value. A static map built once from all the constants turns
 * strings back into constants.
 */
package org.renvaren.app.lib.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkType {
    NONE("none"),
    LINK_TO_SCREEN("screen"),
    LINK_TO_REFERENCE("reference");

    private static final Map<String,LinkType> valuesByKey = new HashMap<String,LinkType>();

    static {
        for (LinkType linkType : EnumSet.allOf(LinkType.class)) {
            valuesByKey.put(linkType.getValue(), linkType);
        }
    }

    private String value;

    LinkType(String value) {
        this.value = value;
    }

    public static LinkType fromValue(final String value) {
        // Null or unknown strings map to NONE instead of failing. This includes a value in a
        // different case, such as "Screen", because the map lookup is case-sensitive.
        return (value != null && valuesByKey.containsKey(value)) ? valuesByKey.get(value) : NONE;
    }

    public String getValue() {
        return value;
    }
}
