package org.renvaren.app.lib.common.settings;

import org.renvaren.app.lib.common.config.BaseSettings;

public class LayoutSettings extends BaseSettings {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
