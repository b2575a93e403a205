/*
 * Root model for a table of contents: it owns the item list, the ordered screens, titles keyed by
 * language, a name and an option map. The launch action is kept as a string value in that option
 * map under "launch-action", so setLaunchAction and getLaunchAction both go through the map. The
 * parser adds the same item objects to screens that it creates in this item list, and findItem
 * looks items up in that list.
 */
package org.renvaren.app.lib.contents;

import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.TextEntries;

public class Contents {
    private ContentsItemList items = new ContentsItemList();
    private ContentsScreenList screens = new ContentsScreenList();
    private TextEntries titles = new TextEntries();
    private String name = "";
    private PreferenceMap options = new PreferenceMap();

    /**
     * Each new instance starts with the three show flags set to true and the launch action set to
     * always show the contents. Parsed feature elements can later overwrite any of these keys.
     */
    public Contents() {
        options.put("show-titles", true);
        options.put("show-subtitles", true);
        options.put("show-references", true);
        this.setLaunchAction(LaunchAction.ALWAYS_SHOW_CONTENTS);
    }

    public ContentsItemList getItems() {
        return items;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLaunchAction(final LaunchAction action){
        options.put("launch-action", action.getValue());
    }

    public ContentsItem findItem(final String key) {
        return getItems().findItem(key);
    }

    public ContentsScreenList getScreens() {
        return screens;
    }

    /**
     * Returns null rather than throwing when there are no screens.
     */
    public ContentsScreen getFirstScreen() {
        return hasScreens() ? screens.get(0) : null;
    }

    public boolean hasScreens() {
        return ! screens.isEmpty();
    }

    /**
     * True as soon as one screen has at least one item. False when there are no screens or only
     * empty ones.
     */
    public boolean hasScreenWithItems() {
        boolean result = false;
        if (hasScreens()) {
            for (ContentsScreen screen : this.screens) {
                if (screen.hasItems()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public TextEntries getTitles() {
        return titles;
    }

    public boolean hasTitles() {
        return ! titles.isEmpty();
    }

    public PreferenceMap getOptions() {
        return options;
    }

    public LaunchAction getLaunchAction() {
        // Converts whatever is stored under "launch-action" through LaunchAction.fromValue, so a
        // value written there by a contents-wide feature element is read the same way as one set
        // through setLaunchAction.
        return LaunchAction.fromValue(options.get("launch-action"));
    }
}
