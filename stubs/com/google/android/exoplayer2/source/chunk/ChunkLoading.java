// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

/**
 * Loads a chunk's data, through an extractor or straight, resuming from the byte offset the last
 * load reached. Each chunk holds one.
 */
final class ChunkLoading {

    @Nullable
    private final ChunkExtractorWrapper extractorWrapper;
    private long nextLoadPosition;
    private volatile boolean loadCanceled;

    /**
     * With an extractor wrapper the data goes through its extractor; without one it is read and
     * dropped.
     */
    ChunkLoading(@Nullable ChunkExtractorWrapper extractorWrapper) {
        this.extractorWrapper = extractorWrapper;
    }

    void cancel() {
        loadCanceled = true;
    }

    /**
     * Reads the data from where the last load stopped. The extractor wrapper is initialized with
     * the given time bounds when the load starts at the beginning.
     */
    void load(DataSource dataSource, DataSpec dataSpec, long startTimeUs, long endTimeUs)
            throws IOException, InterruptedException {
        if (extractorWrapper != null && nextLoadPosition == 0) {
            extractorWrapper.init(null, startTimeUs, endTimeUs);
        }
        DataSpec loadDataSpec = dataSpec.subrange(nextLoadPosition);
        try {
            long length = dataSource.open(loadDataSpec);
            ExtractorInput input = new DefaultExtractorInput(dataSource, loadDataSpec.absoluteStreamPosition, length);
            try {
                if (extractorWrapper != null) {
                    Extractor extractor = extractorWrapper.extractor;
                    PositionHolder positionHolder = new PositionHolder();
                    int result = Extractor.RESULT_CONTINUE;
                    while (result == Extractor.RESULT_CONTINUE && !loadCanceled) {
                        result = extractor.read(input, positionHolder);
                    }
                    if (result == Extractor.RESULT_SEEK) {
                        throw new IOException("Extractor asked to seek inside a chunk");
                    }
                } else {
                    byte[] buffer = new byte[4096];
                    while (!loadCanceled && input.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                        // Read to the end.
                    }
                }
            } finally {
                nextLoadPosition = input.getPosition() - dataSpec.absoluteStreamPosition;
            }
        } finally {
            Util.closeQuietly(dataSource);
        }
    }
}
