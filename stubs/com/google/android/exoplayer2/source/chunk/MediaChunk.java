// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

/** A chunk holding media samples. */
public abstract class MediaChunk extends Chunk {

    /** Index of the chunk (segment number), or C.INDEX_UNSET. */
    public final long chunkIndex;

    /**
     * Unlike ExoPlayer's MediaChunk, this declares no abstract isLoadCompleted(), so subclasses
     * need not say whether their load finished.
     */
    public MediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long chunkIndex) {
        super(dataSource, dataSpec, C.DATA_TYPE_MEDIA, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs);
        this.chunkIndex = chunkIndex;
    }

    /** Index of the next chunk, or C.INDEX_UNSET. */
    public long getNextChunkIndex() {
        return chunkIndex != C.INDEX_UNSET ? chunkIndex + 1 : C.INDEX_UNSET;
    }
}
