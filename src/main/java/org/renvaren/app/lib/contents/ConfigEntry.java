/*
 * Immutable pair of a name and an enabled flag, both fixed at construction and only exposed
 * through getters.
 */
package org.renvaren.app.lib.contents;

public class ConfigEntry {
    private final boolean enabled;
    private final String name;

    public ConfigEntry(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }
}
