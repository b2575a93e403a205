/*
 * Ordered list of named rows; findRow returns the first row whose name is exactly equal
 * (case-sensitive), or null.
 */
package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

public class RowList extends ArrayList<Row> {

    public Row addRow(String name) {
        Row row = new Row(name);
        this.add(row);
        return row;
    }

    public Row findRow(String name) {
        for (Row row : this) {
            if (row.getName().equals(name))
                return row;
        }
        return null;
    }
}
