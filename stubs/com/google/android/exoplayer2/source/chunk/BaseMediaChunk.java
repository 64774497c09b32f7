// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

/** A media chunk whose samples outside [clippedStartTimeUs, clippedEndTimeUs] are dropped. */
public abstract class BaseMediaChunk extends MediaChunk {

    /** Time from which samples are kept, or C.TIME_UNSET. */
    public final long clippedStartTimeUs;
    /** Time up to which samples are kept, or C.TIME_UNSET. */
    public final long clippedEndTimeUs;

    public BaseMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long clippedStartTimeUs,
            long clippedEndTimeUs, long chunkIndex) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                chunkIndex);
        // Only the clip bounds are kept; ExoPlayer's chunk also takes an output through init and
        // records each track's first sample index.
        this.clippedStartTimeUs = clippedStartTimeUs;
        this.clippedEndTimeUs = clippedEndTimeUs;
    }
}
