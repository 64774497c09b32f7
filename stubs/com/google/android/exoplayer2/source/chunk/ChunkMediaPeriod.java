// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.io.IOException;

/**
 * Base of the chunk-based periods (DASH, SmoothStreaming, HLS). The tracks are known from the
 * manifest (the subclass gives them), so the period is prepared at once; the media of the
 * selected tracks is loaded by a {@link ChunkPeriodLoader} through the chunk sources the subclass
 * creates.
 */
public abstract class ChunkMediaPeriod implements MediaPeriod, ChunkPeriodLoader.ChunkSourceFactory {

    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    protected final ChunkPeriodLoader chunkLoader;
    private boolean released;

    protected ChunkMediaPeriod(MediaSourceEventListener.EventDispatcher eventDispatcher,
            RetryCounter segmentsRetryCounter, String loaderThreadName) {
        this.eventDispatcher = eventDispatcher;
        this.chunkLoader = new ChunkPeriodLoader(this, this, eventDispatcher, segmentsRetryCounter, loaderThreadName);
        eventDispatcher.mediaPeriodCreated();
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        chunkLoader.prepare(callback, positionUs);
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        chunkLoader.maybeThrowError();
    }

    @Override
    public long getBufferedPositionUs() {
        return chunkLoader.getBufferedPositionUs();
    }

    @Override
    public long seekToUs(long positionUs) {
        return chunkLoader.seekToUs(positionUs);
    }

    @Override
    public void selectTracks(@Nullable TrackSelection[] selections, long positionUs) {
        chunkLoader.selectTracks(selections, positionUs);
    }

    @Override
    public boolean continueLoading(long positionUs) {
        return chunkLoader.continueLoading(positionUs);
    }

    @Override
    public boolean isLoading() {
        return chunkLoader.isLoading();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        chunkLoader.reevaluateBuffer(positionUs);
    }

    /** Stops loading; called by the source when it lets the period go. */
    public void release() {
        if (!released) {
            released = true;
            chunkLoader.release();
            eventDispatcher.mediaPeriodReleased();
        }
    }
}
