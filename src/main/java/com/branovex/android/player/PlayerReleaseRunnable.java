package com.branovex.android.player;

/**
 * Posted runnable that calls notifyConnectivityGained on the given listeners.
 */
class PlayerReleaseRunnable implements Runnable {


    final PlayerListeners player;


    PlayerReleaseRunnable(PlayerListeners eventDispatcher) {
        this.player = eventDispatcher;
    }

    @Override
    public void run() {
        player.notifyConnectivityGained();
    }
}
