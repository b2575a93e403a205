/*
 * MediaPlayer that tells an optional callback about start, pause, stop and release before passing
 * each call on to the player. The callback runs first, so it sees the player as it was before the
 * change, and an exception thrown by it prevents the player call.
 */
package org.renvaren.app.android.common;

import android.media.MediaPlayer;
import android.util.Log;

public class PlaybackMediaPlayer extends MediaPlayer
{
    private PlaybackCallback callback = null;

    public PlaybackCallback getCallback()
    {
        return callback;
    }

    public void setCallback(PlaybackCallback value)
    {
        callback = value;
    }

    @Override
    public void pause()
    {
        Log.i("AB-MediaPlayer", "pause");
        if (callback != null)
        {
            callback.onPause();
        }
        super.pause();
    }

    @Override
    public void release()
    {
        if (callback != null)
        {
            callback.onRelease();
        }
        super.release();
    }

    @Override
    public void start()
    {
        Log.i("AB-MediaPlayer", "start");
        if (callback != null)
        {
            callback.onStart();
        }
        super.start();
    }

    @Override
    public void stop()
    {
        Log.i("AB-MediaPlayer", "stop");
        if (callback != null)
        {
            callback.onStop();
        }
        super.stop();
    }
}
