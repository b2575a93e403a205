/*
 * Language list with an enable flag that defaults to true.
 */
package org.renvaren.app.lib.common.settings;

public class LayoutSettings extends LanguageList {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Returns the number of languages available for the app's interface */
    public int getInterfaceLanguageCount() {
        // Scans the whole list on every call; an empty list gives 0.
        int count = 0;
        for (Language language : this) {
            if (language.isInterfaceLanguage())
                count++;
        }
        return count;
    }
}
