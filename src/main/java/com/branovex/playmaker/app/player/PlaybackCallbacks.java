/*
 * Receives the UI-facing events that PlaybackController reports, such as loading, pause and speed
 * changes, errors and progress.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.Format;

public interface PlaybackCallbacks {
    void setLoading(final boolean on);

    void onError(final BranovexPlayerException playerException);

    void onScaleChanged(double scale);

    void onFormatChanged(Format format, VideoQuality videoQuality);

    void onPausedChanged(boolean paused);

    void onFinished();


    /**
     * From reportProgress, the position is in microseconds and the duration comes from
     * getContentDurationUs. The range bounds are in milliseconds, or -1 when no range is set.
     */
    void onProgress(long positionUs, long durationUs, long rangeStartMs, long rangeEndMs);

    void onSpeedChanged(float speed);

    void onDurationChanged(long durationUs);

    void onFullscreenChanged(boolean fullscreen);

    void onControlsVisibilityChanged(final boolean small);
}
