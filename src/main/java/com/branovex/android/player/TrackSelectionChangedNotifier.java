/*
 * When run, asks the captured controller's event dispatcher, read only at that moment, to announce
 * a track selection change.
 */
package com.branovex.android.player;

/**
 * Only notifies listeners of a track selection change. It does not change the selection itself.
 */
class TrackSelectionChangedNotifier implements Runnable {
    final PlayerController controller;

    TrackSelectionChangedNotifier(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.eventDispatcher.notifyTrackSelectionChanged();
    }
}
