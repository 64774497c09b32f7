/*
 * Receives bandwidth samples from the wrapper's current delegate and re-dispatches them unchanged
 * through the wrapper's EventDispatcher. Each listener registered on the BandwidthMeterWrapper
 * gets the elapsed time, byte count and bitrate estimate on the handler it registered with.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.EventDispatcher;

class BandwidthSampleForwarder implements BandwidthMeter.EventListener {
    final BandwidthMeterWrapper wrapper;

    BandwidthSampleForwarder(BandwidthMeterWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onBandwidthSample(final int elapsedMs, final long bytes, final long bitrateEstimate) {
        wrapper.eventDispatcher.dispatch(new EventDispatcher.Event<BandwidthMeter.EventListener>() {
            @Override
            public void sendTo(BandwidthMeter.EventListener eventListener) {
                eventListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
            }
        });
    }
}
