/*
 * Callbacks for back navigation, entering and leaving full screen, a changed book and a chosen
 * audio id.
 */
package org.renvaren.app.android.scripture.audio;

import org.renvaren.app.lib.document.Document;

public interface AudioEventListener {
    void onBack();

    void onEnterFullScreen();

    void onExitFullScreen();

    void onBookChanged(Document book);

    void onAudioSelected(String audioId);
}
