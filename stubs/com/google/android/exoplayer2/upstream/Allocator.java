// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

/** Hands out memory for media buffers. */
public interface Allocator {

    /** Takes one allocation of the allocator's individual size. */
    Allocation allocate();

    /** Gives an allocation back. */
    void release(Allocation allocation);

    /** Gives several allocations back. */
    void release(Allocation[] allocations);

    /** Frees memory kept beyond the target size. */
    void trim();

    /** Bytes handed out and not yet given back. */
    int getTotalBytesAllocated();
}
