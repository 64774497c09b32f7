/*
 * One tick of the expiry loop: runs the owner's check, then reposts the owner's task after its
 * interval.
 */
package com.branovex.sdk.drm;

class TimeCheckRunnable implements Runnable {

    final TimeCheckComponent owner;

    TimeCheckRunnable(TimeCheckComponent owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.checkExpiry();
        owner.handler.postDelayed(owner.checkTask, owner.intervalMs);
    }
}
