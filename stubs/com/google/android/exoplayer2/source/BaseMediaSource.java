// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.ArrayList;

/**
 * Base of the media sources: keeps the callers and the listeners, and tells every caller of each
 * new timeline. Subclasses prepare and release themselves.
 */
public abstract class BaseMediaSource implements MediaSource {

    private final ArrayList<MediaSourceCaller> mediaSourceCallers = new ArrayList<>(1);
    private final MediaSourceEventListener.EventDispatcher eventDispatcher =
            new MediaSourceEventListener.EventDispatcher();

    @Nullable
    private Timeline timeline;
    private boolean prepared;

    /** Starts preparing; called once, for the first caller. */
    protected abstract void prepareSourceInternal(@Nullable TransferListener mediaTransferListener);

    /** Frees the source's resources; called when the last caller has gone. */
    protected abstract void releaseSourceInternal();

    /** Hands a new timeline to every caller. */
    protected final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
        for (MediaSourceCaller caller : new ArrayList<>(mediaSourceCallers)) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    /** Returns the latest timeline, or null before the first one. */
    @Nullable
    protected final Timeline getTimeline() {
        return timeline;
    }

    /** Returns whether the source is prepared (has at least one caller). */
    protected final boolean isPrepared() {
        return prepared;
    }

    /** Returns a dispatcher for events of window 0 and the given period. */
    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(
            @Nullable MediaPeriodId mediaPeriodId) {
        return eventDispatcher.withParameters(0, mediaPeriodId, 0);
    }

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        eventDispatcher.addEventListener(handler, eventListener);
    }

    @Override
    public final void removeEventListener(MediaSourceEventListener eventListener) {
        eventDispatcher.removeEventListener(eventListener);
    }

    @Override
    public final void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener) {
        mediaSourceCallers.add(caller);
        if (!prepared) {
            prepared = true;
            prepareSourceInternal(mediaTransferListener);
        } else if (timeline != null) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    @Override
    public final void releaseSource(MediaSourceCaller caller) {
        mediaSourceCallers.remove(caller);
        if (mediaSourceCallers.isEmpty() && prepared) {
            prepared = false;
            timeline = null;
            releaseSourceInternal();
        }
    }

    @Override
    public long getLiveEdge(boolean updateIfNecessary) {
        return C.TIME_UNSET;
    }
}
