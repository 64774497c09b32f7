/*
 * Snapshots the track type and the start and end media times of one discard at construction, so a
 * later run reports exactly those values; the load listener list itself is read only when run.
 */
package com.branovex.android.player;

/**
 * Delivers one upstream discard (the dropped media time range) to every load listener when run.
 */
class UpstreamDiscardedNotifier implements Runnable {
    final PlayerListeners dispatcher;
    final int trackType;
    final long mediaStartTimeMs;
    final long mediaEndTimeMs;

    UpstreamDiscardedNotifier(PlayerListeners dispatcher, int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        this.dispatcher = dispatcher;
        this.trackType = trackType;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
    }

    @Override
    public void run() {
        for (LoadEventListener listener : dispatcher.loadListeners) {
            listener.onUpstreamDiscarded(trackType, mediaStartTimeMs, mediaEndTimeMs);
        }
    }
}
