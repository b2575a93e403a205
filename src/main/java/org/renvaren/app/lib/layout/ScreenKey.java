package org.renvaren.app.lib.layout;

import java.util.Objects;

public class ScreenKey {
    private String name;
    private LayoutCollectionType screen;

    public ScreenKey(LayoutCollectionType screen, String name) {
        this.name = name;
        this.screen = screen;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public LayoutCollectionType getScreen() {
        return screen;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof ScreenKey) {
            ScreenKey key = (ScreenKey)o;
            if (this.screen == key.getScreen()) {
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
        return Objects.hash(screen, name);
    }
}
