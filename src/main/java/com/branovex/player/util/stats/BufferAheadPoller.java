/*
 * Samples buffered position minus playback position in seconds, e.g. 12,500,000 µs minus 2,500,000
 * µs gives 10.0, then reposts itself every intervalMs.
 */
package com.branovex.player.util.stats;

class BufferAheadPoller implements Runnable {
    final BufferAheadStat owner;
    BufferAheadPoller(BufferAheadStat owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.addSample(
                (this.owner.player.getBufferedPositionUs() - this.owner.player.getPositionUs()) / 1000000f
        );
        this.owner.handler.postDelayed(this, this.owner.intervalMs);
    }
}
