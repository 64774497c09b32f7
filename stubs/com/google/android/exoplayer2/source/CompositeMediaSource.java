// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A media source made of child sources. Children are prepared with {@link #prepareChildSource}
 * and released with this source.
 *
 * @param <T> the type of the ids that name the children
 */
public abstract class CompositeMediaSource<T> extends BaseMediaSource {

    private final Map<T, ChildSource> childSources = new LinkedHashMap<>();
    @Nullable
    private TransferListener mediaTransferListener;

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        this.mediaTransferListener = mediaTransferListener;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        for (ChildSource child : childSources.values()) {
            child.mediaSource.maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    protected void releaseSourceInternal() {
        for (ChildSource child : childSources.values()) {
            child.mediaSource.releaseSource(child.caller);
        }
        childSources.clear();
    }

    /** Called when a child has a new timeline. */
    protected abstract void onChildSourceInfoRefreshed(T id, MediaSource mediaSource, Timeline timeline);

    /** Prepares a child; its timelines reach {@link #onChildSourceInfoRefreshed}. */
    protected final void prepareChildSource(final T id, final MediaSource mediaSource) {
        MediaSourceCaller caller = (source, timeline) -> onChildSourceInfoRefreshed(id, source, timeline);
        // A duplicate id here silently replaces the earlier child without releasing it;
        // ExoPlayer's CompositeMediaSource instead rejects an id that is already in use with an
        // IllegalArgumentException.
        childSources.put(id, new ChildSource(mediaSource, caller));
        mediaSource.prepareSource(caller, mediaTransferListener);
    }

    private static final class ChildSource {
        final MediaSource mediaSource;
        final MediaSourceCaller caller;

        ChildSource(MediaSource mediaSource, MediaSourceCaller caller) {
            this.mediaSource = mediaSource;
            this.caller = caller;
        }
    }
}
