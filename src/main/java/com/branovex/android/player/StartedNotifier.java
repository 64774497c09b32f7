package com.branovex.android.player;

/**
 * Calls onPlayerDestroyed with the given controller on every state listener when run.
 */
class StartedNotifier implements Runnable {

    final PlayerListeners player;
    final PlayerController controller;

    StartedNotifier(PlayerListeners player, PlayerController controller) {
        this.player = player;
        this.controller = controller;
    }

    @Override
    public void run() {
        for (PlayerStateListener l : player.stateListeners) {
            l.onPlayerDestroyed(controller);
        }
    }
}
