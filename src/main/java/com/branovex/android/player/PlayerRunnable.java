/*
 * Wraps a PlayerController so that each run of this Runnable calls its onLiveEdgeTick.
 */
package com.branovex.android.player;

class PlayerRunnable implements Runnable {

    final PlayerController player;

    PlayerRunnable(PlayerController player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.onLiveEdgeTick();
    }
}
