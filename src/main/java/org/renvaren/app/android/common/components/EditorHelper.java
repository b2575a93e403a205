package org.renvaren.app.android.common.components;

import org.renvaren.app.android.scripture.components.UsfmEditor;

/** Keeps the USFM editor in step with newly loaded text. */
public class EditorHelper {
    private UsfmEditor editor;

    public EditorHelper(UsfmEditor editor) {
        this.editor = editor;
    }

    // New text was loaded: show it from the start
    public void refresh() {
        editor.setSelection(0);
        editor.scrollTo(0, 0);
    }
}
