/*
 * Captures one bandwidth measurement so an EventDispatcher can deliver it to registered
 * BandwidthMeter listeners; the constructor fixes elapsed time, byte count and bitrate.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.EventDispatcher;

class BandwidthSampleEvent implements EventDispatcher.Event<BandwidthMeter.EventListener> {
    final BandwidthSampleForwarder forwarder;
    final int elapsedMs;
    final long bytes;
    final long bitrate;

    BandwidthSampleEvent(BandwidthSampleForwarder forwarder, int elapsedMs, long bytes, long bitrate) {
        this.forwarder = forwarder;
        this.elapsedMs = elapsedMs;
        this.bytes = bytes;
        this.bitrate = bitrate;
    }

    @Override
    public void sendTo(BandwidthMeter.EventListener listener) {
        // Every listener receives the same three stored values, so one event object serves all
        // listeners.
        listener.onBandwidthSample(elapsedMs, bytes, bitrate);
    }
}
