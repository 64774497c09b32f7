/*
 * Captures the arguments of one load-completed event in final fields. When run, it delivers them
 * to each LoadEventListener in the source's loadListeners, in iteration order. As a Runnable, it
 * can be executed after the event and on another thread, and each listener receives the same
 * captured values, including the attempt counters.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

class LoadCompletedNotifier implements Runnable {
    final PlayerListeners source;
    final DataSpec dataSpec;
    final int dataType;
    final int trackType;
    final int trackSelectionReason;
    final Format trackFormat;
    final long mediaStartTimeMs;
    final long mediaEndTimeMs;
    final long elapsedRealtimeMs;
    final long bytesLoaded;
    final long loadDurationMs;

    LoadCompletedNotifier(PlayerListeners source, DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
        this.source = source;
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackSelectionReason = trackSelectionReason;
        this.trackFormat = trackFormat;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
        this.currentAttempt = currentAttempt;
        this.maxAttempts = maxAttempts;
    }

    final int currentAttempt;
    final int maxAttempts;

    @Override
    public void run() {
        // Reads source.loadListeners when run, not at construction, so the listeners present at
        // that moment are the ones notified.
        for (LoadEventListener l : source.loadListeners) {
            l.onLoadCompleted(dataSpec, dataType, trackType, trackSelectionReason,trackFormat,mediaStartTimeMs,mediaEndTimeMs,elapsedRealtimeMs,bytesLoaded,loadDurationMs,currentAttempt,maxAttempts);
        }
    }
}
