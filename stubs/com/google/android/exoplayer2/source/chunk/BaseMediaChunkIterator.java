// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.chunk;

import java.util.NoSuchElementException;

/** A chunk iterator over the chunk indices from {@code fromIndex} to {@code toIndex}. */
public abstract class BaseMediaChunkIterator implements MediaChunkIterator {

    private final long fromIndex;
    private final long toIndex;
    private long currentIndex;

    public BaseMediaChunkIterator(long fromIndex, long toIndex) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.currentIndex = fromIndex - 1;
    }

    @Override
    public boolean isEnded() {
        return currentIndex > toIndex;
    }

    @Override
    public boolean next() {
        currentIndex++;
        return !isEnded();
    }

    /** Throws unless the iterator is on a chunk. */
    protected final void checkInBounds() {
        if (currentIndex < fromIndex || currentIndex > toIndex) {
            throw new NoSuchElementException();
        }
    }

    /** Index of the current chunk. */
    protected final long getCurrentIndex() {
        return currentIndex;
    }
}
