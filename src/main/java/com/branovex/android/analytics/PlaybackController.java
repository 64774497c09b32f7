/*
 * Declares ad-playback control: callers report ad start and end and ask whether playback is
 * running, while registered listeners receive ad break start, progress and finish.
 */
package com.branovex.android.analytics;

public interface PlaybackController {
    void onAdEnded();

    void onAdStarted(TrackInfo trackInfo);

    void addListener(PlaybackController.PlaybackListener listener);

    void removeListener(PlaybackController.PlaybackListener listener);

    boolean isPlaying();

    public interface PlaybackListener {
        void onAdBreakFinished();

        void onAdBreakProgress(long positionMs);

        void onAdBreakStarted(TrackInfo trackInfo);
    }
}
