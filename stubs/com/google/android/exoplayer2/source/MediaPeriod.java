// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.io.IOException;

/** One period of a media source: its tracks and the loading of their samples. */
public interface MediaPeriod {

    /** Told when the period is prepared. */
    interface Callback {
        void onPrepared(MediaPeriod mediaPeriod);

        /** Told (on the player's thread) when the period could load more, e.g. a load has ended. */
        default void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
        }
    }

    /** Starts preparing the period; the callback is told once its tracks are known. */
    void prepare(Callback callback, long positionUs);

    /** Throws the error that stopped preparation, if any. */
    void maybeThrowPrepareError() throws IOException;

    /** Returns the period's track groups; empty until it is prepared. */
    TrackGroupArray getTrackGroups();

    /** Returns how far the period is buffered, or Long.MIN_VALUE once it is fully buffered. */
    long getBufferedPositionUs();

    /** Moves the period to a position and returns the position actually reached. */
    long seekToUs(long positionUs);

    /**
     * Tells the period which tracks are in use: one selection per renderer, null where none. The
     * period loads the media of these tracks from the position on.
     */
    default void selectTracks(@Nullable TrackSelection[] selections, long positionUs) {
    }

    /**
     * Asks the period to load its next piece of media while playback is at the position. Returns
     * whether a load was started.
     */
    default boolean continueLoading(long positionUs) {
        // In ExoPlayer, continueLoading, isLoading, reevaluateBuffer and selectTracks are
        // abstract, and selectTracks takes more parameters. This stub gives them do-nothing
        // defaults, so a period that doesn't override them never loads and never reports a running
        // load.
        return false;
    }

    /** Returns whether a load is running. */
    default boolean isLoading() {
        return false;
    }

    /** Tells the period where playback is, so it can let go of played media and re-plan its buffer. */
    default void reevaluateBuffer(long positionUs) {
    }
}
