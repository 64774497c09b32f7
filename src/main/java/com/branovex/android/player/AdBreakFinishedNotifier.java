/*
 * Runnable that tells every ad break listener of the shared PlayerListeners that an ad break has
 * ended, reading the list only at the moment it runs.
 */
package com.branovex.android.player;

import com.branovex.android.analytics.PlaybackController;

/**
 * Calls onAdBreakFinished on every progress listener each time it runs.
 */
class AdBreakFinishedNotifier implements Runnable {
    final PlayerListeners player;

    AdBreakFinishedNotifier(PlayerListeners player) {
        this.player = player;
    }

    @Override
    public void run() {
        for (PlaybackController.PlaybackListener l : player.adBreakListeners) {
            l.onAdBreakFinished();
        }
    }
}
