// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import java.util.ArrayDeque;

/**
 * An {@link Allocator} of fixed-size allocations. Given-back allocations are kept in a pool for
 * reuse; {@link #trim()} drops the pooled ones beyond what the target buffer size needs.
 */
public final class DefaultAllocator implements Allocator {

    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final ArrayDeque<Allocation> pool = new ArrayDeque<>();

    private int targetBufferSize;
    private int allocatedCount;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        if (individualAllocationSize <= 0) {
            throw new IllegalArgumentException("individualAllocationSize");
        }
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    /** Forgets the target size (and trims) if the allocator was made to trim on reset. */
    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    /** Sets the size kept after {@link #trim()}; trims at once when it shrinks. */
    public synchronized void setTargetBufferSize(int targetBufferSize) {
        boolean reduced = targetBufferSize < this.targetBufferSize;
        this.targetBufferSize = targetBufferSize;
        if (reduced) {
            trim();
        }
    }

    @Override
    public synchronized Allocation allocate() {
        allocatedCount++;
        Allocation pooled = pool.pollLast();
        return pooled != null ? pooled : new Allocation(new byte[individualAllocationSize], 0);
    }

    @Override
    public synchronized void release(Allocation allocation) {
        // This stub pools any allocation it is given. ExoPlayer's DefaultAllocator first checks
        // that the array is its initial block or has the individual allocation size, and it
        // notifies waiting threads after each release.
        pool.addLast(allocation);
        allocatedCount--;
    }

    @Override
    public synchronized void release(Allocation[] allocations) {
        for (Allocation allocation : allocations) {
            release(allocation);
        }
    }

    @Override
    public synchronized void trim() {
        int targetCount = (targetBufferSize + individualAllocationSize - 1) / individualAllocationSize;
        int keep = Math.max(0, targetCount - allocatedCount);
        while (pool.size() > keep) {
            pool.pollFirst();
        }
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }
}
