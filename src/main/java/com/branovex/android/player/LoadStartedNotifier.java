package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * Notifies all registered load event listeners that a load has started.
 */
class LoadStartedNotifier implements Runnable {

    /**
     * The listener collection is read when run executes, so listeners added after construction are
     * notified too.
     */
    final PlayerListeners eventListeners;

    final DataSpec dataSpec;
    final int dataType;
    final int trackType;
    final Format trackFormat;
    final int trackSelectionReason;
    final long mediaStartTimeMs;
    final long mediaEndTimeMs;
    final int maxAttempts;
    final int currentAttempt;

    /**
     * Parameter order differs from field order: trackSelectionReason comes before trackFormat and
     * currentAttempt before maxAttempts; callers must follow this order.
     */
    LoadStartedNotifier(PlayerListeners eventListeners, DataSpec dataSpec, int dataType,
                        int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs,
                        long mediaEndTimeMs, int currentAttempt, int maxAttempts) {
        this.eventListeners = eventListeners;
        this.dataSpec = dataSpec;
        this.dataType = dataType;
        this.trackType = trackType;
        this.trackSelectionReason = trackSelectionReason;
        this.trackFormat = trackFormat;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
        this.currentAttempt = currentAttempt;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public void run() {
        for (LoadEventListener eventListener : eventListeners.loadListeners) {
            // Arguments follow the listener's order, with currentAttempt ahead of
            // maxAttempts.
            eventListener.onLoadStarted(dataSpec, dataType, trackType, trackSelectionReason, trackFormat,
                    mediaStartTimeMs, mediaEndTimeMs, currentAttempt, maxAttempts);
        }
    }

}
