// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * The initialization data of a track (e.g. an MP4 moov box), run through the extractor so the
 * track's formats and seek map become known.
 */
public final class InitializationChunk extends Chunk {

    private final ChunkLoading loading;

    public InitializationChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, ChunkExtractorWrapper extractorWrapper) {
        super(dataSource, dataSpec, C.DATA_TYPE_MEDIA_INITIALIZATION, trackFormat, trackSelectionReason,
                trackSelectionData, C.TIME_UNSET, C.TIME_UNSET);
        loading = new ChunkLoading(extractorWrapper);
    }

    @Override
    public void cancelLoad() {
        loading.cancel();
    }

    @Override
    public void load() throws IOException, InterruptedException {
        // ChunkPeriodLoader reads initialization chunks through the data source itself and never
        // calls this load(), whereas in ExoPlayer the loader runs it.
        loading.load(dataSource, dataSpec, C.TIME_UNSET, C.TIME_UNSET);
    }
}
