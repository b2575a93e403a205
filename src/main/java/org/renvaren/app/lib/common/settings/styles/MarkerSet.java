package org.renvaren.app.lib.common.settings.styles;

import java.util.ArrayList;

/** The list of style rules (markers) */
@SuppressWarnings("serial")
public class MarkerSet extends ArrayList<Marker> {

    /** Returns the marker with the given selector, or null */
    public Marker getMarker(String selector) {
        for (Marker marker : this) {
            if (marker.getSelector().equals(selector))
                return marker;
        }
        return null;
    }

    public Marker addMarker(String selector, String label, String definition, String category) {
        Marker marker = new Marker(selector, label, definition, category);
        add(marker);
        return marker;
    }

    /** Adds a group heading: an entry with a label and no selector */
    public Marker addHeading(String label) {
        return addMarker("", label, "", "");
    }
}
