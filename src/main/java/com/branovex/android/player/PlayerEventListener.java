/*
 * Callbacks through which the player reports speed, video size, duration, seek range, state,
 * display, position, track and buffering changes, plus recoverable and fatal errors. Duration and
 * seek target are in microseconds; range and position are in milliseconds.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.BranovexPlayerException;

public interface PlayerEventListener {
    public void onPlaybackSpeedChanged(float speed);

    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void onDurationChanged(long durationUs);

    void onSeekRangeChanged(long rangeStartMs, long rangeEndMs);

    void onPlaybackStateChanged(PlayerController.PlaybackState state);

    void onDisplayChanged(DisplayInfo displayInfo, boolean displayPermitted);

    void onError(BranovexPlayerException e);

    void onPositionChanged(long positionMs);

    void onFatalError(BranovexPlayerException e);

    void onSeekTo(long positionUs);

    void onTracksChanged();

    void onFullyBuffered();
}
