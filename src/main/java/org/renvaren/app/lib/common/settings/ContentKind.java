package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Kinds of content (audio) source; the one-character code starts the ids of sources of that kind */
public enum ContentKind {
    NONE("n"),
    ASSETS("a"),
    EXPANSION_FILE("e"),
    FOLDER("f"),
    DOWNLOAD("d"),
    FCBH("b");

    private static final Map<String, ContentKind> BY_CODE = new HashMap<>();
    static {
        for (ContentKind kind : EnumSet.allOf(ContentKind.class)) {
            BY_CODE.put(kind.getCode(), kind);
        }
    }

    private String code;

    ContentKind(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Returns the kind for the code, or NONE */
    public static ContentKind fromCode(String code) {
        ContentKind kind = (code != null) ? BY_CODE.get(code.toLowerCase()) : null;
        return kind != null ? kind : NONE;
    }
}
