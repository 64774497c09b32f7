/*
 * Runnable that reports one content duration to every player listener of the shared
 * PlayerListeners, reading that list at run time.
 */
package com.branovex.android.player;

/**
 * Sends the captured content duration in microseconds to every player listener when run.
 */
class DurationChangedNotifier implements Runnable {
    final PlayerListeners player;
    /**
     * In microseconds, unlike the millisecond positions of the ad break notifiers.
     */
    final long durationUs;

    DurationChangedNotifier(PlayerListeners player, long durationUs) {
        this.player = player;
        this.durationUs = durationUs;
    }

    @Override
    public void run() {
        for (PlayerEventListener listener : player.playerListeners) {
            listener.onDurationChanged(durationUs);
        }
    }
}
