/*
 * Keeps the bandwidth meter's set of in-flight media downloads current: a load is registered with
 * its start time when it begins, and dropped when it is cancelled, fails or completes. Entries are
 * keyed by data spec, data type and track type.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

class LoadTimeTrackingListener extends MediaLoadEventAdapter {
    final PlayerBandwidthMeter tracker;

    LoadTimeTrackingListener(PlayerBandwidthMeter tracker) {
        this.tracker = tracker;

    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts) {
        // Only media data on the default track type is tracked; other loads are ignored here but
        // still reach the removal calls, where they find no entry.
        if (trackType == C.TRACK_TYPE_DEFAULT && dataType == C.DATA_TYPE_MEDIA) {
            PlayerBandwidthMeter.DataSpecKey key = new PlayerBandwidthMeter.DataSpecKey(dataSpec, dataType, trackType);
            key.startTimeMs = tracker.clock.elapsedRealtime();
            key.lastSampleTimeMs = key.startTimeMs;
            // The key is also the stored value, so a lookup with an equal key returns this
            // instance with its timestamps.
            tracker.activeTransfers.put(key, key);
        }
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
        // Removal builds a fresh key, so it matches the stored entry only if DataSpecKey equality
        // rests on the three constructor values and not the timestamps.
        tracker.activeTransfers.remove(new PlayerBandwidthMeter.DataSpecKey(dataSpec, dataType, trackType));
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, HttpResponseIOException error) {
        tracker.activeTransfers.remove(new PlayerBandwidthMeter.DataSpecKey(dataSpec, dataType, trackType));
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
        tracker.activeTransfers.remove(new PlayerBandwidthMeter.DataSpecKey(dataSpec, dataType, trackType));
    }
}
