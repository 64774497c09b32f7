package com.branovex.android.player;

/**
 * Passes the playback state captured at construction to every player listener when run.
 */
class ListenerNotifier implements Runnable {

    final PlayerListeners player;
    final PlayerController.PlaybackState state;

    ListenerNotifier(PlayerListeners player, PlayerController.PlaybackState state) {
        this.player = player;
        this.state = state;
    }

    @Override
    public void run() {
        for (PlayerEventListener l : player.playerListeners) {
            l.onPlaybackStateChanged(state);
        }
    }
}
