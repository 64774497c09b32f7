/*
 * Carries no data: when run, it calls onTracksChanged on each player listener, reading the list
 * from the captured PlayerListeners only then.
 */
package com.branovex.android.player;

/**
 * Tells every player listener that the tracks changed.
 */
class TracksChangedNotifier implements Runnable {

    final PlayerListeners player;


    TracksChangedNotifier(PlayerListeners eventDispatcher) {
        this.player = eventDispatcher;
    }

    @Override
    public void run() {
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onTracksChanged();
        }
    }
}
