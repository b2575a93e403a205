package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Direction of the app's layout, fixed or taken from the interface language or the text */
public enum LayoutDirection {
    LEFT_TO_RIGHT("ltr"),
    RIGHT_TO_LEFT("rtl"),
    FROM_INTERFACE_LANGUAGE("interface-language"),
    FROM_TEXT("text");

    private static final Map<String, LayoutDirection> BY_KEY = new HashMap<>();
    static {
        for (LayoutDirection dir : EnumSet.allOf(LayoutDirection.class)) {
            BY_KEY.put(dir.getKey(), dir);
        }
    }

    private String key;

    LayoutDirection(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Returns the direction for the key; the default is from the interface language */
    public static LayoutDirection fromKey(String key) {
        LayoutDirection dir = (key != null) ? BY_KEY.get(key) : null;
        return dir != null ? dir : FROM_INTERFACE_LANGUAGE;
    }
}
