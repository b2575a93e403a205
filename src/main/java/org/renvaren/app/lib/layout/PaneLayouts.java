/*
 * List of pane layouts together with the mode currently selected. A new instance holds one layout
 * for each of three modes, in the order single pane, two pane and verse by verse, with single pane
 * selected. findByMode picks the layout for a mode, and equals compares the lists element by
 * element in order.
 */
package org.renvaren.app.lib.layout;

import java.util.ArrayList;

import org.renvaren.app.lib.html.PaneLayout;

public class PaneLayouts extends ArrayList<Layout> {
    private PaneLayout mode;

    public PaneLayouts() {
        initDefaults();
    }

    /**
     * Does not call initDefaults, so the copy holds only the source's layouts, each passed through
     * Layout's copy constructor, and the same selected mode.
     */
    public PaneLayouts(PaneLayouts paneLayouts) {
        this.mode = paneLayouts.getMode();
        for (Layout paneLayout : paneLayouts) {
            this.add(new Layout(paneLayout));
        }
    }

    private void initDefaults() {
        this.mode = PaneLayout.SINGLE_PANE;
        this.add(new Layout(PaneLayout.SINGLE_PANE));
        Layout twoPanes = new Layout(PaneLayout.TWO_PANE);
        // The two-pane layout starts linked, with a size of 60 in both portrait and landscape.
        twoPanes.getOptions().put("link", true);
        twoPanes.getOptions().put("size-portrait", 60);
        twoPanes.getOptions().put("size-landscape", 60);
        this.add(twoPanes);
        this.add(new Layout(PaneLayout.VERSE_BY_VERSE));
    }

    public PaneLayout getMode() {
        return mode;
    }

    public void setMode(PaneLayout mode) {
        this.mode = mode;
    }

    /**
     * Returns the first layout whose mode is the same constant, or null when none matches.
     */
    public Layout findByMode(PaneLayout mode) {
        Layout layout = null;
        for (Layout tmpLayout : this) {
            if (tmpLayout.getMode() == mode) {
                layout = tmpLayout;
                break;
            }
        }
        return layout;
    }

    /**
     * True if any layout reports itself enabled. An empty list gives false.
     */
    public boolean hasEnabledEntry() {
        boolean result = false;
        for (Layout layout : this) {
            if (layout.isEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof PaneLayouts) {
            PaneLayouts layouts = (PaneLayouts)o;
            if (layouts.size() == this.size()) {
                result = true;
                for (int i = 0; i < this.size(); ++i) {
                    if (!this.get(i).equals(layouts.get(i))) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
