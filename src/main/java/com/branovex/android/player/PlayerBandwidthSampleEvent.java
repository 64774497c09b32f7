/*
 * Packages one bandwidth measurement as an immutable event, so that ExoPlayer's EventDispatcher
 * can send it to each BandwidthMeter.EventListener. The dispatcher calls sendTo once per listener,
 * and every listener receives the same three values.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.EventDispatcher;

/**
 * Carries one bandwidth sample to each registered BandwidthMeter listener.
 */
class PlayerBandwidthSampleEvent implements EventDispatcher.Event<BandwidthMeter.EventListener> {

    final PlayerBandwidthMeter bandwidthMeter;
    /**
     * This value is cast to int in sendTo. Any value above Integer.MAX_VALUE ms (about 24.8 days)
     * wraps to a negative number.
     */
    final long elapsedMs;
    final long bytesTransferred;
    final long bitrateEstimate;

    PlayerBandwidthSampleEvent(PlayerBandwidthMeter bandwidthMeter, long elapsedMs, long bytesTransferred, long bitrateEstimate) {
        this.bandwidthMeter = bandwidthMeter;
        this.elapsedMs = elapsedMs;
        this.bytesTransferred = bytesTransferred;
        this.bitrateEstimate = bitrateEstimate;
    }

    /**
     * The fields never change, so one instance can be sent to any number of listeners in any
     * order.
     */
    @Override
    public void sendTo(BandwidthMeter.EventListener listener) {
        // elapsedMs is narrowed to int because the listener takes an int duration.
        listener.onBandwidthSample((int) elapsedMs, bytesTransferred, bitrateEstimate);
    }
}
