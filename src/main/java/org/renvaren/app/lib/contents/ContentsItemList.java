/*
 * List of contents items in which single-argument add goes through addItem, so an item lacking a
 * key gets one before it is stored. Items are found by key, ignoring case.
 */
package org.renvaren.app.lib.contents;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentsItemList extends ArrayList<ContentsItem> {
    /**
     * Linear search for the lowest positive integer not yet used as a key. With keys "1" and "3"
     * present, it tries 1, then 2, and returns "2".
     */
    private String nextFreeKey() {
        int n = 1;
        while (findItem(Integer.toString(n)) != null) {
            n += 1;
        }
        return Integer.toString(n);
    }

    public ContentsItem createItem(final String key) {
        ContentsItem item = new ContentsItem(key);
        this.addItem(item);
        return item;
    }

    // Items without a key get the lowest unused numeric key.
    public boolean addItem(final ContentsItem item) {
        if (! item.hasKey()) {
            item.setKey(nextFreeKey());
        }
        return super.add(item);
    }

    @Override
    public boolean add(final ContentsItem o) {
        // Overridden so that plain add calls also assign a key. addItem calls super.add rather
        // than this method, which avoids recursion.
        return this.addItem(o);
    }

    public ContentsItem findItem(final String key) {
        ContentsItem result = null;
        Iterator<ContentsItem> iterator = iterator();
        while (iterator.hasNext()) {
            ContentsItem item = iterator.next();
            // Compares keys ignoring case and returns the first match, so a later key that differs
            // only in case is never found. Returns null when nothing matches.
            if (item.getKey().equalsIgnoreCase(key)) {
                result = item;
                break;
            }
        }
        return result;
    }
}
