package org.renvaren.app.android.common;

/** Told by a PlaybackMediaPlayer when playback starts, pauses, stops or the player is released. */
public interface PlaybackCallback
{
    void onStart();

    void onPause();

    void onStop();

    void onRelease();
}
