package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.settings.PreferenceMap;

/** The preferences every book collection (and the project's reference settings) starts with */
public class PreferenceNames {
    public static void addDefaults(PreferenceMap prefs) {
        prefs.put("show-scripture-refs", true);
        prefs.put("ref-chapter-verse-separator", ":");
        prefs.put("ref-verse-range-separator", "-");
        prefs.put("ref-verse-list-separator", ",");
        prefs.put("ref-chapter-range-separator", "-");
        prefs.put("ref-chapter-list-separator", ";");
    }
}
