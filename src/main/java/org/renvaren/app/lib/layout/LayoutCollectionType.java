package org.renvaren.app.lib.layout;

/** The role of a book collection in a pane layout */
public enum LayoutCollectionType {
    MAIN("main");

    private String value;

    LayoutCollectionType(String value) {
        this.value = value;
    }

    public static LayoutCollectionType fromValue(String value) {
        for (LayoutCollectionType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return MAIN;
    }
}
