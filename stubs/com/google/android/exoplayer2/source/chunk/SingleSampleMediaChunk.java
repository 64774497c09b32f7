// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** A media chunk that is one whole sample (e.g. a side-loaded text file). */
public final class SingleSampleMediaChunk extends BaseMediaChunk {

    private final ChunkLoading loading;

    /**
     * Unlike ExoPlayer's constructor, this one takes no track type and no sample format for the
     * single sample.
     */
    public SingleSampleMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs,
            long chunkIndex) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                startTimeUs, endTimeUs, chunkIndex);
        loading = new ChunkLoading(null);
    }

    @Override
    public void cancelLoad() {
        loading.cancel();
    }

    @Override
    public void load() throws IOException, InterruptedException {
        loading.load(dataSource, dataSpec, C.TIME_UNSET, C.TIME_UNSET);
    }
}
