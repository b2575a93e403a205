/*
 * One part of a chapter's audio: a MediaPlayer with its resource, or a silent filler whose length
 * is its target duration. Flags record whether it is prepared, silent or chained.
 */
package org.renvaren.app.android.scripture.audio;

import android.media.MediaPlayer;

import org.renvaren.app.lib.common.settings.ResourceSpec;

// One of the players that together play a chapter: a file player or a silent filler
public class ChapterPlayer {
    private MediaPlayer player = null;
    private ResourceSpec file = null;
    private boolean prepared = false;
    private boolean silent = false;
    private boolean chained = false;
    private int targetDuration = 0;
    /**
     * Stays 0 until markStarted runs with a player attached.
     */
    private int length = 0;

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public ResourceSpec getFile() {
        return file;
    }

    public void setFile(ResourceSpec file) {
        this.file = file;
    }

    public boolean hasFile() {
        return file != null;
    }

    // Records the length of the playing audio, which is still needed after the player is released
    public void markStarted() {
        // The duration is read while the player is attached; without a player nothing changes.
        if (player != null) {
            length = player.getDuration();
        }
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    public void setTargetDuration(int targetDuration) {
        this.targetDuration = targetDuration;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getLength() {
        // A silent filler reports its target duration, e.g. 3000 after setTargetDuration(3000),
        // whatever markStarted stored; otherwise the recorded length.
        return silent ? targetDuration : length;
    }

    public boolean isChained() {
        return chained;
    }

    public void setChained(boolean chained) {
        this.chained = chained;
    }
}
