// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import java.io.IOException;
import java.util.List;

/** Says which chunk of a track to load next. */
public interface ChunkSource {

    /** Throws the error that stops the source from giving chunks, if any. */
    void maybeThrowError() throws IOException;

    /**
     * Puts the next chunk to load into {@code out}, or sets {@code out.endOfStream}.
     *
     * @param playbackPositionUs the playback position
     * @param loadPositionUs the position from which media is needed next
     * @param queue the media chunks already loaded or loading, in order
     * @param out receives the answer
     */
    void getNextChunk(long playbackPositionUs, long loadPositionUs, List<? extends MediaChunk> queue,
            ChunkHolder out);

    /** Told that a chunk from this source has loaded. */
    void onChunkLoadCompleted(Chunk chunk);
}
