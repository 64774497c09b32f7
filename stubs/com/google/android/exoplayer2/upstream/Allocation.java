// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

/** A piece of memory handed out by an {@link Allocator}. */
public final class Allocation {

    /** The array holding the memory. */
    public final byte[] data;
    /** Where the memory starts in {@link #data}. */
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
