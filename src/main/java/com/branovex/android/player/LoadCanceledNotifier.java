package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * Holds the values of one canceled load and delivers them to every load listener when run.
 */
class LoadCanceledNotifier implements Runnable {
    final PlayerListeners dispatcher;
    final DataSpec dataSpec;
    final int dataType;
    final int trackType;
    final int trackReason;
    final Format format;
    final long trackSelectionData;
    final long mediaStartMs;
    final long mediaEndMs;
    final long elapsedMs;
    final long loadDurationMs;
    final int bytesLoaded;
    final int retryCount;

    /**
     * All values are fixed here, so each listener gets the same arguments regardless of when run
     * executes.
     */
    LoadCanceledNotifier(PlayerListeners dispatcher, DataSpec dataSpec, int dataType, int trackType, int trackReason, Format format, long trackSelectionData, long mediaStartMs, long mediaEndMs, long elapsedMs, long loadDurationMs, int bytesLoaded, int retryCount) {
        this.dispatcher = dispatcher;
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackReason = trackReason;
        this.format = format;
        this.trackSelectionData = trackSelectionData;
        this.mediaStartMs = mediaStartMs;
        this.mediaEndMs = mediaEndMs;
        this.elapsedMs = elapsedMs;
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        for (LoadEventListener listener : dispatcher.loadListeners) {
            // trackSelectionData goes into the slot named param, and retryCount into the slot
            // named id.
            listener.onLoadCanceled(dataSpec, dataType, trackType, trackReason, format, trackSelectionData, mediaStartMs, mediaEndMs, elapsedMs, loadDurationMs, bytesLoaded, retryCount);
        }
    }
}
