package org.renvaren.app.lib.common.util;

/** Escapes text for use in HTML */
public enum HtmlEscaper {
    INSTANCE;

    public String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
