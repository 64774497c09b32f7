// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import androidx.annotation.Nullable;

/** What a chunk source answers to a request for the next chunk. */
public final class ChunkHolder {

    /** The chunk to load next, or null. */
    @Nullable
    public Chunk chunk;
    /** Whether the end of the stream has been reached. */
    public boolean endOfStream;

    public void clear() {
        chunk = null;
        endOfStream = false;
    }
}
