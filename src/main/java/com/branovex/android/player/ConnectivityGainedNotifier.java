/*
 * Runnable that defers the connectivity-gained notification of the shared PlayerListeners until a
 * handler or executor runs it.
 */
package com.branovex.android.player;

/**
 * Posted runnable that calls notifyConnectivityGained on the given listeners.
 */
class ConnectivityGainedNotifier implements Runnable {


    final PlayerListeners player;


    ConnectivityGainedNotifier(PlayerListeners eventDispatcher) {
        this.player = eventDispatcher;
    }

    @Override
    public void run() {
        player.notifyConnectivityGained();
    }
}
