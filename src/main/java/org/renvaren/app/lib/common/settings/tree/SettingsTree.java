package org.renvaren.app.lib.common.settings.tree;

import java.util.ArrayList;

/** The items of the settings screen, in display order */
@SuppressWarnings("serial")
public class SettingsTree extends ArrayList<SettingsListItem> {

    public SettingsListItem addItem(SettingsItemType type) {
        SettingsListItem item = new SettingsListItem(type);
        add(item);
        return item;
    }
}
