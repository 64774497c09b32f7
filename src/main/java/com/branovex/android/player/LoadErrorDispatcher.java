/*
 * Captures every argument of one load error when it is constructed and, when run, passes them to
 * each listener in the PlayerListeners' loadListeners. Packing the call as a Runnable lets the
 * notification run wherever the object is executed, with the values fixed at the moment of the
 * error.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

@SuppressWarnings({"ConstantConditions"})
class LoadErrorDispatcher implements Runnable {
    final DataSpec dataSpec;
    final int dataType;
    final PlayerListeners dispatcher;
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
    // Cause of the failed load, handed to listeners as the final argument.
    final HttpResponseIOException exception;

    LoadErrorDispatcher(PlayerListeners dispatcher, DataSpec dataSpec, int dataType, int trackType, int trackReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, HttpResponseIOException exception) {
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
        this.exception = exception;
    }

    @Override
    public void run() {
        // The listener list is read when run() executes, so listeners added after construction but
        // before running are notified too.
        for (LoadEventListener listener : dispatcher.loadListeners) {
            // Same argument order as LoadCanceledNotifier, with the HTTP exception appended as the
            // last argument.
            listener.onLoadError(dataSpec, dataType, trackType, trackReason, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, bytesLoaded, loadDurationMs, currentAttempt, maxAttempts, exception);
        }
    }
}
