/*
 * A named text entry whose text is normalized on every set, including at construction: it is
 * trimmed, then leading no-break spaces are stripped. The name is stored as given.
 */
package org.renvaren.app.lib.export.settings;

public class NameValue {
    
    private String name = "";
    private String text = "";

    public NameValue(String name, String text) {
        this.name = name;
        setText(text);
    }

    public String getName() {
        return name;
    }
    
    public void setText(String text) {
        text = text.trim();
        // trim() doesn't remove no-break spaces
        while (text.startsWith("\u00a0") || text.startsWith(" ")) {
            text = text.substring(1);
        }
        this.text = text;
    }

    public String getText() {
        return text;
    }
    
}
