package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * Carries the values of one load event so they can be delivered to every load listener later, on
 * another thread.
 */
class LoadCompletedNotifier implements Runnable {
    final PlayerListeners source;
    final DataSpec dataSpec;
    final int dataType;
    final int trackType;
    final int trackSelectionReason;
    final Format trackFormat;
    final long mediaStartTimeUs;
    final long mediaEndTimeUs;
    final long elapsedRealtimeMs;
    final long loadDurationMs;
    final long bytesLoaded;

    /**
     * All values are captured at construction; later changes at the source do not affect what
     * run() delivers.
     */
    LoadCompletedNotifier(PlayerListeners source, DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeUs, long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, int priority, int relativePlaybackPosition) {
        this.source = source;
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackSelectionReason = trackSelectionReason;
        this.trackFormat = trackFormat;
        this.mediaStartTimeUs = mediaStartTimeUs;
        this.mediaEndTimeUs = mediaEndTimeUs;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
        this.priority = priority;
        this.relativePlaybackPosition = relativePlaybackPosition;
    }

    final int priority;
    final int relativePlaybackPosition;

    @Override
    public void run() {
        // Iterates the source's listener collection when run() is executed, so it reaches the
        // listeners registered at that moment, not at construction.
        for (LoadEventListener l : source.loadListeners) {
            l.onLoadCompleted(dataSpec, dataType, trackType, trackSelectionReason,trackFormat,mediaStartTimeUs,mediaEndTimeUs,elapsedRealtimeMs,loadDurationMs,bytesLoaded,priority,relativePlaybackPosition);
        }
    }
}
