/*
 * Wraps a PlayerController to give the UI transport actions: play and pause, seeking by fraction,
 * 10-second skips and trickplay speed steps. Results are reported through PlaybackCallbacks. An
 * optional range in milliseconds narrows seeking and progress to part of the content. Every action
 * does nothing until setPlayer supplies a player, and setPlayer moves the two internal listeners
 * from the old player to the new one.
 */
package com.branovex.playmaker.app.player;

import android.os.Bundle;
import android.util.Log;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.MediaChunkListener;

import java.util.concurrent.TimeUnit;

public class PlaybackController {
    static final String TAG = "T";

    PlayerController player;
    final PlaybackCallbacks callbacks;

    /**
     * Range bounds are in milliseconds, with -1 meaning the whole content. Player positions are in
     * microseconds, hence the conversions and the *1000 factors below.
     */
    long rangeStart = -1;
    long rangeEnd = -1;

    public PlaybackController(PlaybackCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Converts a 0..1 fraction of the range (or of the whole content when no range is set) into a
     * position, then reports it with the full content duration. Example: with a range of 10 000 to
     * 70 000 ms and progress 0.5, duration is 60 000 ms and progressMs is 30 000, so 30 000 000 µs
     * is reported, measured from the range start.
     */
    public void reportProgress(float progress) {
        if (player != null) {
            long duration;
            if (rangeStart >= 0) {
                duration = rangeEnd - rangeStart;
            } else {
                duration = TimeUnit.MILLISECONDS.convert(player.getContentDurationUs(), TimeUnit.MICROSECONDS);
            }
            long progressMs = (long) (duration * progress);
            long totalDuration = player.getContentDurationUs();

            callbacks.onProgress(TimeUnit.MICROSECONDS.convert(progressMs, TimeUnit.MILLISECONDS), totalDuration, rangeStart, rangeEnd);
        }
    }

    /**
     * Shows loading first, then restores the player from the bundle. Any exception is logged and
     * turned into an onError callback.
     */
    public void open(Bundle stateBundle) {
        try {
            callbacks.setLoading(true);
            if (player != null) {
                player.openBundle(stateBundle);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error while opening playback:" + ex.getMessage(), ex);
            callbacks.onError(new BranovexPlayerException(2, 0, null, ex));
        }
    }

    /**
     * Listeners are removed from the previous player before the switch so its events stop reaching
     * this controller; passing null only detaches.
     */
    public void setPlayer(PlayerController player) {
        if (this.player != null) {
           this.player.removeListener(playerEventListener);
           this.player.removeListener(playerListener);
        }

        this.player = player;
        if (this.player != null) {
            this.player.addListener(playerEventListener);
            this.player.addListener(playerListener);
        }
    }

    /**
     * Steps the speed down by 1.0 with a floor of 1.0: 3.0 becomes 2.0, and 1.5 becomes 1.0. A
     * speed at or below 1.0 is reapplied and reported unchanged.
     */
    public void slowDown() {
        if (player != null) {
            float speed = player.getPlaybackSpeed();
            if (speed > 1.0f) {
                speed = Math.max(1.0f, speed - 1.0f);
            }
            player.setTrickplaySpeed(speed);
            callbacks.onSpeedChanged(speed);
        }
    }

    /**
     * Maps a fraction to an absolute position: range start plus that fraction of the range length,
     * or that fraction of the content when there is no range. Example: a range of 10 000 to 70 000
     * ms with fraction 0.25 gives 25 000 ms, so the seek goes to 25 000 000 µs.
     */
    public void seekToFraction(float fraction) {
        if (player != null) {
            long totalDuration = TimeUnit.MILLISECONDS.convert(player.getContentDurationUs(), TimeUnit.MICROSECONDS);
            long duration = rangeEnd >= 0 ? rangeEnd - rangeStart : totalDuration;
            long start = (rangeStart < 0 ? 0 : rangeStart);
            long position = start + (long)(duration * fraction);
            player.seekToAdjusted(TimeUnit.MICROSECONDS.convert(position, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Adds 1.0 to any speed of 1.0 or more, with no upper limit (1.0, then 2.0, then 3.0). Speeds
     * below 1.0 are reapplied unchanged.
     */
    public void speedUp() {
        if (player != null) {
            float speed = player.getPlaybackSpeed();
            if (speed >= 1.0f) {
                speed += 1.0f;
            }
            player.setTrickplaySpeed(speed);
            callbacks.onSpeedChanged(speed);
        }
    }

    public void rewind() {
        if (player != null) {
            // Step back 10 seconds, given in microseconds
            long newPosition = player.getPositionUs() - 10*1000000;
            // The lower bound is the range start converted to µs, or 0. A step that would cross it
            // is dropped, not clamped. Example: at 5 s with no range, newPosition is -5 000 000 µs
            // and no seek happens.
            if (newPosition >= (rangeStart < 0 ? 0 : rangeStart * 1000)) {
                player.seekToAdjusted(newPosition);
            }
        }
    }

    public void fastForward() {
        if (player != null) {
            // Step forward 10 seconds, given in microseconds
            long newPosition = player.getPositionUs() + 10*1000000;
            // The upper bound is the range end in µs or the content duration; a jump that reaches
            // it is skipped rather than clamped to the end.
            if (newPosition < (rangeEnd >= 0 ? rangeEnd * 1000 : player.getContentDurationUs())) {

                player.seekToAdjusted(newPosition);
            }
        }
    }

    /**
     * The callback fires before the player is told, and only on a real state change, so a repeated
     * call reports nothing.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            callbacks.onPausedChanged(true);
            player.pausePlayback();
        }
    }

    public void play() {
        if (player != null && !player.isPlaying()) {
            callbacks.onPausedChanged(false);
            player.startPlayback();
        }
    }

    /**
     * Routing through pause and play keeps the callbacks identical to calling those methods
     * directly.
     */
    public void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * Both listeners are built around this controller and attached to the player by setPlayer.
     */
    private final MediaChunkListener playerListener = new MediaFormatListener(this);
    private final com.branovex.android.player.PlayerEventListener playerEventListener = new PlayerEventAdapter(this);

}
