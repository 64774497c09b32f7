// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * A media chunk in a container format (e.g. a fragmented MP4 segment), read through an extractor
 * whose samples are dropped.
 */
public class ContainerMediaChunk extends BaseMediaChunk {

    private final ChunkExtractorWrapper extractorWrapper;
    private long nextLoadPosition;
    private volatile boolean loadCanceled;

    public ContainerMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs,
            long clippedStartTimeUs, long clippedEndTimeUs, long chunkIndex, ChunkExtractorWrapper extractorWrapper) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                clippedStartTimeUs, clippedEndTimeUs, chunkIndex);
        this.extractorWrapper = extractorWrapper;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        if (nextLoadPosition == 0) {
            extractorWrapper.init(null,
                    clippedStartTimeUs == C.TIME_UNSET ? C.TIME_UNSET : clippedStartTimeUs,
                    clippedEndTimeUs == C.TIME_UNSET ? C.TIME_UNSET : clippedEndTimeUs);
        }
        nextLoadPosition = ChunkLoading.extract(dataSource, dataSpec, nextLoadPosition, extractorWrapper,
                () -> loadCanceled);
    }
}
