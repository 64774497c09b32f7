/*
 * Captures the details of one canceled media load and, when run, passes them unchanged to every
 * load listener registered on the dispatcher. The constructor only copies its thirteen arguments
 * into final fields, so the object can wait on a handler queue and run later without reading other
 * player state. The one exception is the listener collection, which is read when run executes.
 * Listeners are called in the collection's iteration order, and an exception from one of them
 * stops delivery to the rest.
 */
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
    final long mediaStartTimeMs;
    final long mediaEndTimeMs;
    final long elapsedRealtimeMs;
    final long bytesLoaded;
    final long loadDurationMs;
    final int currentAttempt;
    final int maxAttempts;

    /**
     * All values are fixed here, so each listener gets the same arguments regardless of when run
     * executes.
     */
    LoadCanceledNotifier(PlayerListeners dispatcher, DataSpec dataSpec, int dataType, int trackType, int trackReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
        this.dispatcher = dispatcher;
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackReason = trackReason;
        this.format = format;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
        this.currentAttempt = currentAttempt;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public void run() {
        // Arguments are passed in the same order as the constructor's parameters.
        for (LoadEventListener listener : dispatcher.loadListeners) {
            listener.onLoadCanceled(dataSpec, dataType, trackType, trackReason, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, bytesLoaded, loadDurationMs, currentAttempt, maxAttempts);
        }
    }
}
