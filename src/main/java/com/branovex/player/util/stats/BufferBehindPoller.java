/*
 * Samples playback position minus back-buffered position in seconds, e.g. 30,000,000 µs minus
 * 18,000,000 µs gives 12.0, then reposts itself every intervalMs.
 */
package com.branovex.player.util.stats;

class BufferBehindPoller implements Runnable {
    final BufferBehindStat owner;
    BufferBehindPoller(BufferBehindStat owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.addSample(
                (this.owner.player.getPositionUs() - this.owner.player.getBackBufferedPositionUs()) / 1000000f
        );
        this.owner.handler.postDelayed(this, this.owner.intervalMs);
    }
}
