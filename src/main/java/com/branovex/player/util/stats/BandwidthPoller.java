/*
 * Adds the player's bitrate estimate divided by one million as a sample, then reposts itself every
 * intervalMs until its callbacks are removed.
 */
package com.branovex.player.util.stats;

class BandwidthPoller implements Runnable {
    final BandwidthStat owner;

    BandwidthPoller(BandwidthStat owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.addSample(
                this.owner.player.getBitrateEstimate() / 1000000f
        );
        this.owner.handler.postDelayed(this, this.owner.intervalMs);
    }
}
