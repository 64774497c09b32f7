package com.branovex.android.player;

class ReleaseRunnable implements Runnable {
    final PlayerListeners owner;

    ReleaseRunnable(PlayerListeners owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyConnectivityLost();
    }
}
