package com.branovex.android.player;

/**
 * Notifies every player listener of a track selection with the captured display info and enabled
 * flag.
 */
class NotifyListenersRunnable implements Runnable {

    final PlayerListeners player;
    final DisplayInfo payload;
    final boolean enabled;

    NotifyListenersRunnable(PlayerListeners player, DisplayInfo payload, boolean enabled) {
        this.player = player;
        this.payload = payload;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // The listener list is read when the runnable runs, not when it is created.
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onTrackSelected(payload, enabled);
        }
    }
}
