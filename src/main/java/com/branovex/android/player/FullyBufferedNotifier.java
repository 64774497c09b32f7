/*
 * A Runnable that, when run, tells each player event listener that the media is fully buffered.
 */
package com.branovex.android.player;

class FullyBufferedNotifier implements Runnable {

    final PlayerListeners player;

    FullyBufferedNotifier(PlayerListeners player) {
        this.player = player;
    }

    @Override
    public void run() {
        for (PlayerEventListener l : player.playerListeners) {
            l.onFullyBuffered();
        }
    }
}
