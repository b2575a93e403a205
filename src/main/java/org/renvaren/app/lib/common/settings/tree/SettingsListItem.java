/*
 * Holds the data for one item of the settings screen: the type is fixed at construction and every
 * other field is filled through setters. String fields start null, while the two choice arrays
 * start empty and the checkbox starts unchecked, so the has-methods are the way to test whether
 * text was set.
 */
package org.renvaren.app.lib.common.settings.tree;

import org.renvaren.app.lib.common.util.StringUtils;

/** An item of the settings screen: a list of choices or a checkbox, stored under a preference key */
public class SettingsListItem {
    private SettingsItemType type;
    private String category;
    private String title;
    private String key;
    private String summary;
    private String defaultValue;
    /**
     * Empty rather than null, so looping over a list item's choices works before setEntries is
     * called.
     */
    private String[] entries = new String[0];
    private String[] entryValues = new String[0];
    /**
     * Null until set; hasSelected counts both null and "" as no choice made.
     */
    private String selected;
    private boolean checkboxValue = false;

    public SettingsListItem(SettingsItemType type) {
        this.type = type;
    }

    public SettingsItemType getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    /**
     * True only for text of length one or more; null and "" both give false.
     */
    public boolean hasCategory() {
        return StringUtils.isNotEmpty(category);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public boolean hasSummary() {
        return StringUtils.isNotEmpty(summary);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The names shown for the choices */
    public String[] getEntries() {
        return entries;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later edits to it show through getEntries.
     */
    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    /** The values stored for the choices */
    public String[] getEntryValues() {
        return entryValues;
    }

    public void setEntryValues(String[] entryValues) {
        this.entryValues = entryValues;
    }

    /** The value of the chosen entry */
    public String getSelected() {
        return selected;
    }

    public boolean hasSelected() {
        return StringUtils.isNotEmpty(selected);
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public boolean getCheckboxValue() {
        return checkboxValue;
    }

    public void setCheckboxValue(boolean checkboxValue) {
        this.checkboxValue = checkboxValue;
    }
}
