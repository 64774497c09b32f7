/*
 * Empty implementations of every player event callback, so a subclass overrides only the events it
 * handles.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.BranovexPlayerException;

public abstract class PlaybackEventAdapter implements PlayerEventListener {

    @Override
    public void onPlaybackSpeedChanged(float speed) {

    }

    @Override
    public void onVideoSizeChanged(int w, int h, float wratio) {

    }

    /**
     * Going by the parameter names, this callback and onSeekTo take microseconds while the
     * position and seek-range callbacks take milliseconds; nothing converts between them here.
     */
    @Override
    public void onDurationChanged(long durationUs) {

    }

    @Override
    public void onSeekRangeChanged(long rangeStartMs, long rangeEndMs) {

    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState state) {

    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean displayPermitted) {

    }

    /**
     * Both non-fatal and fatal errors are ignored unless a subclass overrides them.
     */
    @Override
    public void onError(BranovexPlayerException error) {

    }

    @Override
    public void onPositionChanged(long positionMs) {

    }

    @Override
    public void onFatalError(BranovexPlayerException exception) {

    }

    @Override
    public void onSeekTo(long positionUs) {

    }

    @Override
    public void onTracksChanged() {

    }

    /**
     * FullyBufferedNotifier calls this method for each listener; it does nothing by default.
     */
    @Override
    public void onFullyBuffered() {

    }
}
