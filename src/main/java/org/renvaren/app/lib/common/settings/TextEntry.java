package org.renvaren.app.lib.common.settings;

/** A text with its key (e.g. a language code) */
public class TextEntry {
    private String key;
    private String value;

    public TextEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
