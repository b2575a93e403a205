/*
 * Identifies a screen by a layout collection type plus a name, with value-style equality. The name
 * can be changed through setName. Because both equals and hashCode use the name, changing it on a
 * key already placed in a hash-based collection leaves that entry under its old hash.
 */
package org.renvaren.app.lib.layout;

import java.util.Objects;

public class ScreenKey {
    private String name;
    private LayoutCollectionType type;

    public ScreenKey(LayoutCollectionType type, String name) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public LayoutCollectionType getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        // The type check runs first, and names are compared only when the types are the same
        // constant. Name comparison is exact, including case.
        boolean result = false;
        if (o instanceof ScreenKey) {
            ScreenKey key = (ScreenKey)o;
            if (this.type == key.getType()) {
                result = true;
            }
            if (result) {
                result = (this.name.equals(key.getName()));
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys produce equal hash codes.
        return Objects.hash(type, name);
    }
}
