/*
 * Collects lines of text in one buffer, each ending in CR LF whatever the platform, optionally
 * indented by two spaces per level. clear empties the buffer and getText returns its text.
 */
package org.renvaren.app.lib.common.html;

public class TextBuilder {
    private static int INDENT_UNIT = 2;

    //region Instance Data
    private StringBuilder buffer = null;
    private  boolean indented = true;
    //endregion

    //region Constructors
    public TextBuilder() {
        buffer = new StringBuilder();
        buffer.setLength(0);
    }
    //endregion Constructors

    //region Protected Methods
    protected void clear() {
        buffer.setLength(0);
    }

    protected void appendIndented(int indent, String text) {
        if (indented && indent > 0) {
            // Indent 3 gives the format "%6s", which pads the empty string to six spaces. An
            // indent of 0 or less, or indented being false, writes no prefix.
            String pre = String.format("%" + (INDENT_UNIT * indent) + "s", "");
            buffer.append(pre).append(text).append("\r\n");
        } else {
            buffer.append(text).append("\r\n");
        }
    }

    protected void appendLine(String text) {
        buffer.append(text).append("\r\n");
    }

    protected String getText() {
        return buffer.toString();
    }

    //endregion Protected Methods
}
