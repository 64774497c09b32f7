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
    final long trackSelectionData;
    final long mediaStartMs;
    final long mediaEndMs;
    final long elapsedMs;
    final long loadDurationMs;
    final int bytesLoaded;
    final int retryCount;
    final HttpResponseIOException exception;

    // Values are fixed at construction, so every listener sees the same snapshot of the failed
    // load.
    LoadErrorDispatcher(PlayerListeners dispatcher, DataSpec dataSpec, int dataType, int trackType, int trackReason, Format format, long trackSelectionData, long mediaStartMs, long mediaEndMs, long elapsedMs, long loadDurationMs, int bytesLoaded, int retryCount, HttpResponseIOException exception) {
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
        this.exception = exception;
    }

    @Override
    public void run() {
        for (LoadEventListener listener : dispatcher.loadListeners) {
            // Same argument order as LoadCanceledNotifier, with the HTTP exception appended as the
            // last argument.
            listener.onLoadError(dataSpec, dataType, trackType, trackReason, format, trackSelectionData, mediaStartMs, mediaEndMs, elapsedMs, loadDurationMs, bytesLoaded, retryCount, exception);
        }
    }
}
