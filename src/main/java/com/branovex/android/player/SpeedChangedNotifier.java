/*
 * Captures one playback speed at construction and, when run, hands that same value to each player
 * listener in list order, reading the list only at that moment.
 */
package com.branovex.android.player;

/**
 * Sends the captured playback speed to every player listener when run.
 */
class SpeedChangedNotifier implements Runnable {
    final PlayerListeners player;
    final float speed;

    SpeedChangedNotifier(PlayerListeners player, float speed) {
        this.player = player;
        this.speed = speed;
    }

    @Override
    public void run() {
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }
}
