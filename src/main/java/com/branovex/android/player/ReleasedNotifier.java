/*
 * Defers the release callback: the controller is captured at construction, and the state listener
 * list is read only when run, each listener getting that same controller.
 */
package com.branovex.android.player;

/**
 * Calls onPlayerReleased with the given controller on every state listener when run.
 */
class ReleasedNotifier implements Runnable {

    final PlayerListeners player;
    final PlayerController controller;

    ReleasedNotifier(PlayerListeners player, PlayerController controller) {
        this.player = player;
        this.controller = controller;
    }

    @Override
    public void run() {
        for (PlayerStateListener l : player.stateListeners) {
            l.onPlayerReleased(controller);
        }
    }
}
