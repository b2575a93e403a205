/*
 * Playback states; AudioController reports OFF, PAUSED or PLAYING for its background player.
 */
package org.renvaren.app.android.scripture.audio;

public enum PlaybackState {
    OFF,
    PAUSED,
    PLAYING,
    NO_AUDIO
}
