/*
 * Sequences a chapter's audio and a separate background player. The chapter is a list of
 * ChapterPlayer objects walked by an index through getCurrent, getNext and moveNext;
 * getMediaPlayer, play and stop act on the current one, and reset releases them all. The
 * background volume is lowered by fadeStep in ten steps, and stop resets the fade count.
 */
package org.renvaren.app.android.scripture.audio;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

// Holds the players of the current chapter (played one after another), the background player and the play state
public class AudioController {
    private static final int FADE_STEPS = 10;

    private List<ChapterPlayer> players = new ArrayList<ChapterPlayer>();
    private int index = 0;
    private int offset = 0;
    private int elapsed = 0;
    private MediaPlayer secondPlayer = null;
    private float backgroundVolume = 1.0F;
    private int fadeSteps = FADE_STEPS;
    private PlaybackState state = PlaybackState.OFF;
    private boolean enabled = false;

    public static boolean isPlaying(MediaPlayer player) {
        // MediaPlayer.isPlaying throws IllegalStateException in an invalid state, such as after
        // release; that counts as not playing.
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public ChapterPlayer addPlayer() {
        ChapterPlayer player = new ChapterPlayer();
        players.add(player);
        return player;
    }

    public ChapterPlayer getCurrent() {
        return index < players.size() ? players.get(index) : null;
    }

    public boolean hasCurrent() {
        return getCurrent() != null;
    }

    public ChapterPlayer getNext() {
        return index + 1 < players.size() ? players.get(index + 1) : null;
    }

    /**
     * No bounds check: with 3 players, moveNext from index 2 gives 3, and getCurrent,
     * getMediaPlayer and isAudioAvailable then see no player.
     */
    public void moveNext() {
        index++;
    }

    public int getIndex() {
        return index;
    }

    public List<ChapterPlayer> getPlayers() {
        // The live list is returned, so callers' changes alter the sequence.
        return players;
    }

    // Releases the chapter players, ready for the next chapter
    public void reset() {
        for (ChapterPlayer player : players) {
            if (player.getPlayer() != null) {
                player.getPlayer().release();
                // Callers still holding this ChapterPlayer then see null instead of a released
                // player.
                player.setPlayer(null);
            }
        }
        // Only the chapter list and its counters reset; the background player, state, enabled flag
        // and fade count stay.
        players.clear();
        index = 0;
        offset = 0;
        elapsed = 0;
    }

    public MediaPlayer getMediaPlayer() {
        ChapterPlayer current = getCurrent();
        return current != null ? current.getPlayer() : null;
    }

    public MediaPlayer getSecondaryMediaPlayer() {
        return secondPlayer;
    }

    public void setSecondPlayer(MediaPlayer player) {
        secondPlayer = player;
    }

    public void releaseSecondPlayer() {
        if (secondPlayer != null) {
            secondPlayer.release();
            secondPlayer = null;
        }
    }

    // Pauses the chapter audio and ends the background audio
    public void stop() {
        MediaPlayer player = getMediaPlayer();
        if (isPlaying(player)) {
            player.pause();
        }
        releaseSecondPlayer();
        // The next fade starts again from full background volume.
        fadeSteps = FADE_STEPS;
    }

    public void play() {
        MediaPlayer player = getMediaPlayer();
        if (player != null) {
            player.start();
        }
    }

    public boolean isAudioAvailable() {
        return getMediaPlayer() != null;
    }

    public boolean isReady() {
        return !players.isEmpty();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public PlaybackState getPlayState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    public PlaybackState getAutoPlayState() {
        if (secondPlayer == null) {
            return PlaybackState.OFF;
        }
        return isPlaying(secondPlayer) ? PlaybackState.PLAYING : PlaybackState.PAUSED;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Sets the volume (0..100) given for the audio file
    public void applyPlaybackOptions(MediaPlayer player, int volume) {
        // Dividing by 100.0F keeps the fraction: 50 gives 0.5 on both channels.
        player.setVolume(volume / 100.0F, volume / 100.0F);
    }

    public void applyBackgroundOptions(int volume) {
        backgroundVolume = volume / 100.0F;
        if (secondPlayer != null) {
            applyPlaybackOptions(secondPlayer, volume);
        }
    }

    // Lowers the background volume by one step
    public void fadeStep() {
        if (fadeSteps > 0) {
            fadeSteps--;
            if (secondPlayer != null) {
                // With backgroundVolume 0.8 the first step sets 0.8 × 9 / 10 = 0.72 and the tenth
                // sets 0; later calls do nothing, and steps still count down without a background
                // player.
                float volume = backgroundVolume * fadeSteps / FADE_STEPS;
                secondPlayer.setVolume(volume, volume);
            }
        }
    }

    public int getRemainingFadeSteps() {
        return fadeSteps;
    }
}
