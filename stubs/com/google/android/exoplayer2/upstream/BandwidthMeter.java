// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

import androidx.annotation.Nullable;

/** Estimates the bandwidth from the transfers it is told of. */
public interface BandwidthMeter {

    /** Told of bandwidth samples. */
    interface EventListener {
        /** A transfer of {@code bytes} took {@code elapsedMs}; {@code bitrate} is the new estimate. */
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    /** The estimate in bits per second. */
    long getBitrateEstimate();

    /** The listener that data sources report their transfers to, or null. */
    @Nullable
    TransferListener getTransferListener();

    /** Adds a listener called on the handler's thread. */
    void addEventListener(Handler eventHandler, EventListener eventListener);

    void removeEventListener(EventListener eventListener);
}
