package com.branovex.player.util.stats;

class RateLimitPoller implements Runnable {
    final RateLimitStat owner;

    RateLimitPoller(RateLimitStat owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Rescheduling stops once source is null, and getRateLimit divided by one million becomes the
        // sample.
        if(this.owner.source != null) {
            this.owner.addSample(
                    this.owner.source.getRateLimit()  / 1000000f
            );
            this.owner.handler.postDelayed(this, this.owner.intervalMs);
        }
    }
}
