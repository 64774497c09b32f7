/*
 * Callback contract for loading events: a discard of upstream data, and the start, cancel, error
 * and completion of a load. Each load event carries the data spec, data and track details, the
 * media time range in milliseconds and the current and maximum attempt counts.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

@SuppressWarnings("unused")
public interface LoadEventListener {
	/**
	 * Reports only a track type and the media time range that was discarded.
	 */
	void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs);

	/**
	 * Unlike the other load events it carries no elapsed time, byte count or load duration.
	 */
	void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts);

	void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts);

	/**
	 * Same arguments as onLoadCanceled plus the exception of the failed load.
	 */
	void onLoadError(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, HttpResponseIOException ex);

	/**
	 * Takes the same arguments as onLoadCanceled.
	 */
	void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts);

}
