/*
 * Maps a launch-action setting text to its constant. fromValue returns null for an unknown or null
 * value, because equals on a non-null string is false for null.
 */
package org.renvaren.app.lib.contents;

public enum LaunchAction {
    ALWAYS_SHOW_CONTENTS("always-show-contents");

    private final String value;

    LaunchAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static LaunchAction fromValue(final String value) {
        for (LaunchAction action : values()) {
            if (action.value.equals(value)) {
                return action;
            }
        }
        return null;
    }
}
