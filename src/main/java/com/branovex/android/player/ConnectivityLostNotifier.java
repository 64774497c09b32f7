/*
 * Runnable that calls notifyConnectivityLost on the shared PlayerListeners, so the call happens on
 * whatever thread runs it.
 */
package com.branovex.android.player;

class ConnectivityLostNotifier implements Runnable {
    final PlayerListeners owner;

    ConnectivityLostNotifier(PlayerListeners owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyConnectivityLost();
    }
}
