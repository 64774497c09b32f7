package com.branovex.android.player;

/**
 * Only notifies listeners of a stop. It does not stop playback itself.
 */
class StopRunnable implements Runnable {
    final PlayerController controller;

    StopRunnable(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.eventDispatcher.notifyTrackSelectionChanged();
    }
}
