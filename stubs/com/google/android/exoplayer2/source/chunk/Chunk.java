// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;

/** A piece of media data that a chunk source asks to be loaded. */
public abstract class Chunk implements Loader.Loadable {

    /** What is loaded. */
    public final DataSpec dataSpec;
    /** One of the C.DATA_TYPE_* values. */
    public final int type;
    /** Format of the track the chunk belongs to. */
    public final Format trackFormat;
    /** One of the C.SELECTION_REASON_* values. */
    public final int trackSelectionReason;
    @Nullable
    public final Object trackSelectionData;
    /** Media start time of the chunk, or C.TIME_UNSET. */
    public final long startTimeUs;
    /** Media end time of the chunk, or C.TIME_UNSET. */
    public final long endTimeUs;

    protected final DataSource dataSource;

    public Chunk(DataSource dataSource, DataSpec dataSpec, int type, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    /** Media duration of the chunk. */
    public final long getDurationUs() {
        return endTimeUs - startTimeUs;
    }

    /** Bytes this chunk's own {@link #load()} has read; 0 for chunks that do not count them. */
    public long bytesLoaded() {
        // Gives 0 unless a subclass overrides it; ExoPlayer's chunk reports the bytes read through
        // the statistics-keeping data source it wraps.
        return 0;
    }
}
