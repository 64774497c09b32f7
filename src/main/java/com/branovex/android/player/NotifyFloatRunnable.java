package com.branovex.android.player;

/**
 * Sends the captured volume to every player listener when run.
 */
class NotifyFloatRunnable implements Runnable {
    final PlayerListeners player;
    final float volume;

    NotifyFloatRunnable(PlayerListeners player, float volume) {
        this.player = player;
        this.volume = volume;
    }

    @Override
    public void run() {
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onVolumeChanged(volume);
        }
    }
}
