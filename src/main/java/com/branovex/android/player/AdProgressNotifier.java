/*
 * Runnable that reports one ad break playback position to every ad break listener held by the
 * shared PlayerListeners.
 */
package com.branovex.android.player;

import com.branovex.android.analytics.PlaybackController;

/**
 * Delivers the position captured at construction, not the one current when it runs.
 */
class AdProgressNotifier implements Runnable {
    final PlayerListeners player;
    /**
     * In milliseconds, fixed at construction, so a delayed run still reports the older position.
     */
    final long positionMs;

    AdProgressNotifier(PlayerListeners player, long positionMs) {
        this.player = player;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        for (PlaybackController.PlaybackListener l : player.adBreakListeners) {
            l.onAdBreakProgress(positionMs);
        }
    }
}
