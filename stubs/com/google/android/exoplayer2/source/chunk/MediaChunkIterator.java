// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import java.util.NoSuchElementException;

/** Walks the media chunks that could follow in one track. Starts before the first chunk. */
public interface MediaChunkIterator {

    /** An iterator without chunks. */
    MediaChunkIterator EMPTY = new MediaChunkIterator() {
        // Unlike ExoPlayer's MediaChunkIterator, this interface declares no getDataSpec(), so no
        // chunk's request can be read from it.
        @Override
        public boolean isEnded() {
            return true;
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public long getChunkStartTimeUs() {
            throw new NoSuchElementException();
        }

        @Override
        public long getChunkEndTimeUs() {
            throw new NoSuchElementException();
        }
    };

    /** Whether the iterator is past the last chunk. */
    boolean isEnded();

    /** Moves to the next chunk; returns false when there is none. */
    boolean next();

    /** Media start time of the current chunk. */
    long getChunkStartTimeUs();

    /** Media end time of the current chunk. */
    long getChunkEndTimeUs();
}
