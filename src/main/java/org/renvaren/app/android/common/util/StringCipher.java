package org.renvaren.app.android.common.util;

/**
 * Key-based text scrambling for settings and text assets. The transform is its own inverse:
 * each character's low five bits are XORed with those of the key, so printable characters stay printable.
 */
public class StringCipher {
    private String key;

    public StringCipher(String key) {
        this.key = key;
    }

    public String transform(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append((char) (c ^ (key.charAt(i % key.length()) & 0x1F)));
        }
        return sb.toString();
    }
}
