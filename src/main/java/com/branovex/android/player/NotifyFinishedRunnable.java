package com.branovex.android.player;

/**
 * Tells every player listener that the tracks changed.
 */
class NotifyFinishedRunnable implements Runnable {

    final PlayerListeners player;


    NotifyFinishedRunnable(PlayerListeners eventDispatcher) {
        this.player = eventDispatcher;
    }

    @Override
    public void run() {
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onTracksChanged();
        }
    }
}
