/*
 * A Runnable that snapshots one playback state and later hands it to every player listener
 * registered at dispatch time.
 */
package com.branovex.android.player;

/**
 * Passes the playback state captured at construction to every player listener when run.
 */
class PlaybackStateNotifier implements Runnable {

    final PlayerListeners player;
    final PlayerController.PlaybackState state;

    PlaybackStateNotifier(PlayerListeners player, PlayerController.PlaybackState state) {
        this.player = player;
        this.state = state;
    }

    @Override
    public void run() {
        // The listener collection is read when run executes, so a listener added after
        // construction but before run still receives the earlier state.
        for (PlayerEventListener l : player.playerListeners) {
            l.onPlaybackStateChanged(state);
        }
    }
}
