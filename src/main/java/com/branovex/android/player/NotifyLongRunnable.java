package com.branovex.android.player;

/**
 * Sends the captured playback position to every player listener when run.
 */
class NotifyLongRunnable implements Runnable {
    final PlayerListeners player;
    final long position;

    NotifyLongRunnable(PlayerListeners player, long position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public void run() {
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onPositionUpdate(position);
        }
    }
}
