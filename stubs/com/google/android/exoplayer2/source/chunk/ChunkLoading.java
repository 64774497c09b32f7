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

/** Reads a chunk's data, through an extractor or straight, resuming from a byte offset. */
final class ChunkLoading {

    /** Tells whether the load was canceled. */
    interface CancelFlag {
        boolean isCanceled();
    }

    private ChunkLoading() {
    }

    /**
     * Reads the data from {@code offset} on. With an extractor wrapper the data goes through its
     * extractor; without one it is read and dropped. Returns the offset reached.
     */
    static long extract(DataSource dataSource, DataSpec dataSpec, long offset,
            @Nullable ChunkExtractorWrapper extractorWrapper, CancelFlag canceled)
            throws IOException, InterruptedException {
        DataSpec loadDataSpec = dataSpec.subrange(offset);
        try {
            long length = dataSource.open(loadDataSpec);
            ExtractorInput input = new DefaultExtractorInput(dataSource, loadDataSpec.absoluteStreamPosition, length);
            try {
                if (extractorWrapper != null) {
                    Extractor extractor = extractorWrapper.extractor;
                    PositionHolder positionHolder = new PositionHolder();
                    int result = Extractor.RESULT_CONTINUE;
                    while (result == Extractor.RESULT_CONTINUE && !canceled.isCanceled()) {
                        result = extractor.read(input, positionHolder);
                    }
                    if (result == Extractor.RESULT_SEEK) {
                        throw new IOException("Extractor asked to seek inside a chunk");
                    }
                } else {
                    byte[] buffer = new byte[4096];
                    while (!canceled.isCanceled() && input.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                        // Read to the end.
                    }
                }
            } finally {
                offset = input.getPosition() - dataSpec.absoluteStreamPosition;
            }
        } finally {
            Util.closeQuietly(dataSource);
        }
        return offset;
    }
}
