/*
 * Holds one pane layout's mode, its enabled flag, its option map and the list of collection keys
 * it shows, and lets a layout be duplicated and compared field by field. The copy constructor
 * builds new ScreenKey objects through CollectionList.add, so the copy's list is a separate list
 * object. getCollectionKey both reads that list and can grow it.
 */
package org.renvaren.app.lib.layout;

import java.util.ArrayList;

import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.html.PaneLayout;

/** A pane layout: its mode, whether it is offered, its options and the book collections shown */
public class Layout {
    private PaneLayout mode;
    /**
     * Starts false, so a layout built from a mode alone stays off until setEnabled(true) is
     * called.
     */
    private boolean enabled = false;
    private PreferenceMap options = new PreferenceMap();
    private CollectionList collections = new CollectionList();

    public Layout(PaneLayout mode) {
        this.mode = mode;
    }

    /**
     * Builds a layout that equals the given one: the same mode and flag, the given options put
     * into this layout's own map, and one new ScreenKey per key, in the same order.
     */
    public Layout(Layout layout) {
        this.mode = layout.getMode();
        this.enabled = layout.isEnabled();
        this.options.putAll(layout.getOptions());
        for (ScreenKey key : layout.getCollections()) {
            this.collections.add(key.getType(), key.getName());
        }
    }

    public PaneLayout getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The layout's options; the app definition sets them as features */
    public PreferenceMap getOptions() {
        return options;
    }

    public CollectionList getCollections() {
        return collections;
    }

    /** The key of the main book collection, added if there is none yet */
    public ScreenKey getCollectionKey() {
        // Returns the first MAIN key in list order, so any later MAIN key is never returned.
        for (ScreenKey key : collections) {
            if (key.getType() == LayoutCollectionType.MAIN) {
                return key;
            }
        }
        // With no MAIN key yet, this getter appends one with an empty name. A second call then
        // finds that key instead of adding another.
        return collections.add(LayoutCollectionType.MAIN, "");
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof Layout) {
            Layout layout = (Layout) o;
            // Mode is compared with ==. Options and collections are compared with equals, and for
            // the ArrayList-based collections that means equal keys in the same order.
            result = mode == layout.getMode() && enabled == layout.isEnabled()
                    && options.equals(layout.getOptions()) && collections.equals(layout.getCollections());
        }
        return result;
    }

    public static class CollectionList extends ArrayList<ScreenKey> {
        /**
         * Returns the new key as well as appending it, so getCollectionKey can hand it straight
         * back.
         */
        public ScreenKey add(LayoutCollectionType type, String name) {
            ScreenKey key = new ScreenKey(type, name);
            add(key);
            return key;
        }
    }
}
