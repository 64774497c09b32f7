// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * A media chunk in a container format (e.g. a fragmented MP4 segment), read through an extractor
 * whose samples are dropped.
 */
public class ContainerMediaChunk extends BaseMediaChunk {

    private final ChunkLoading loading;

    /**
     * Unlike ExoPlayer's constructor, this one takes no chunk count and no sample offset.
     */
    public ContainerMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs,
            long clippedStartTimeUs, long clippedEndTimeUs, long chunkIndex, ChunkExtractorWrapper extractorWrapper) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                clippedStartTimeUs, clippedEndTimeUs, chunkIndex);
        loading = new ChunkLoading(extractorWrapper);
    }

    @Override
    public void cancelLoad() {
        loading.cancel();
    }

    @Override
    public void load() throws IOException, InterruptedException {
        loading.load(dataSource, dataSpec, clippedStartTimeUs, clippedEndTimeUs);
    }
}
