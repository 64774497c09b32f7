// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** One period of a media source: its tracks and the loading of their samples. */
public interface MediaPeriod {

    /** Told when the period is prepared. */
    interface Callback {
        void onPrepared(MediaPeriod mediaPeriod);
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
}
