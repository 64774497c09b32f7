package com.branovex.android.player;

import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

@SuppressWarnings("unused")
public interface LoadEventListener {
	void onBandwidthEstimate(int count, long loadDurationMS, long bytesLoaded);

	void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, int trackReason, Format trackFormat, long mediaStartMs, long mediaEndMs, int id, int count);

	void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, int trackReason, Format trackFormat, long param, long mediaStartMs, long mediaEndMs, long elapsedMs, long loadDurationMs, int bytesLoaded, int id);

	/**
	 * Same arguments as onLoadCanceled plus the exception of the failed load.
	 */
	void onLoadError(DataSpec dataSpec, int dataType, int trackType, int trackReason, Format trackFormat, long param, long mediaStartMs, long mediaEndMs, long elapsedMs, long loadDurationMs, int bytesLoaded, int id, HttpResponseIOException ex);

	void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackReason, Format trackFormat, long param1, long param2, long param3, long param4, long param5, int param6, int param7);

}
