/*
 * Runnable that carries one display change to every player listener of the shared PlayerListeners,
 * reading that list when it runs.
 */
package com.branovex.android.player;

/**
 * Notifies every player listener of a display change with the captured display info and permitted
 * flag.
 */
class DisplayChangedNotifier implements Runnable {

    final PlayerListeners player;
    final DisplayInfo displayInfo;
    /**
     * Captured together with the display info, so listeners always receive the pair as it stood
     * when the change was posted.
     */
    final boolean displayPermitted;

    DisplayChangedNotifier(PlayerListeners player, DisplayInfo displayInfo, boolean displayPermitted) {
        this.player = player;
        this.displayInfo = displayInfo;
        this.displayPermitted = displayPermitted;
    }

    @Override
    public void run() {
        // The listener list is read when the runnable runs, not when it is created.
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onDisplayChanged(displayInfo, displayPermitted);
        }
    }
}
