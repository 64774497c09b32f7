/*
 * A Runnable that holds one playback position and passes it to every registered player listener
 * when it runs.
 */
package com.branovex.android.player;

/**
 * Passes the stored position to onPositionChanged of every registered player listener.
 */
class PositionChangedNotifier implements Runnable {
    final PlayerListeners player;
    /**
     * The position is fixed at construction, so a delayed run reports the position at capture
     * time, not the current one.
     */
    final long position;

    PositionChangedNotifier(PlayerListeners player, long position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public void run() {
        // Listeners are read at run time.
        for (PlayerEventListener playerListener : player.playerListeners) {
            playerListener.onPositionChanged(position);
        }
    }
}
