/*
 * Named, ordered list of frames; addFrame appends an empty frame and returns it for the caller to
 * fill in.
 */
package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

public class Row extends ArrayList<Frame> {
    private String name;

    public Row(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Frame addFrame() {
        Frame frame = new Frame();
        this.add(frame);
        return frame;
    }
}
