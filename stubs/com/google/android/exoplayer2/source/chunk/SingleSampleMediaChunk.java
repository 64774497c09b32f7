// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** A media chunk that is one whole sample (e.g. a side-loaded text file). */
public final class SingleSampleMediaChunk extends BaseMediaChunk {

    private long nextLoadPosition;
    private volatile boolean loadCanceled;

    public SingleSampleMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs,
            long chunkIndex) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                startTimeUs, endTimeUs, chunkIndex);
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        nextLoadPosition = ChunkLoading.extract(dataSource, dataSpec, nextLoadPosition, null, () -> loadCanceled);
    }
}
