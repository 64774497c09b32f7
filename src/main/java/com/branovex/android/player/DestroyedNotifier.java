/*
 * Runnable that tells every state listener of the shared PlayerListeners that the captured
 * controller has been destroyed.
 */
package com.branovex.android.player;

/**
 * Calls onPlayerDestroyed with the given controller on every state listener when run.
 */
class DestroyedNotifier implements Runnable {

    final PlayerListeners player;
    /**
     * Passed unchanged to every listener, so each sees the same controller instance.
     */
    final PlayerController controller;

    DestroyedNotifier(PlayerListeners player, PlayerController controller) {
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
