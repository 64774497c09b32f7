/*
 * Empty implementations of every load callback, so a subclass overrides only the events it
 * handles.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

public abstract class MediaLoadEventAdapter implements LoadEventListener {

    /**
     * Every callback here carries currentAttempt and maxAttempts, so an override can tell a retry
     * from a first attempt.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts) {

    }

    /**
     * The cancel, error and completion callbacks add elapsed realtime, bytes loaded and load
     * duration to the parameters of onLoadStarted.
     */
    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt,int maxAttempts) {

    }

    /**
     * The error arrives typed as HttpResponseIOException. Unless a subclass overrides this method,
     * the error is ignored.
     */
    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, HttpResponseIOException error) {

    }

    /**
     * Completed loads are ignored by default, like cancelled ones, so a subclass that tracks
     * bandwidth has to override this method itself.
     */
    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {

    }

    /**
     * Upstream discards are ignored by default, like every other callback here.
     */
    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

    }
}
