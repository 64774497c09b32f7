package com.branovex.android.player;

/**
 * Delivers one bandwidth estimate to every load listener when run.
 */
class BandwidthEventDispatcher implements Runnable {
    final PlayerListeners dispatcher;
    final int index;
    final long startMs;
    final long endMs;

    BandwidthEventDispatcher(PlayerListeners dispatcher, int index, long startMs, long endMs) {
        this.dispatcher = dispatcher;
        this.index = index;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public void run() {
        for (LoadEventListener listener : dispatcher.loadListeners) {
            listener.onBandwidthEstimate(index, startMs, endMs);
        }
    }
}
