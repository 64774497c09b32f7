/*
 * Runnable that announces the start of an ad break, carrying one track description, to each ad
 * break listener held by the shared PlayerListeners.
 */
package com.branovex.android.player;

import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;

/**
 * Passes the ad break track captured at construction to every progress listener when run.
 */
class AdBreakStartedNotifier implements Runnable {

    final PlayerListeners player;
    /**
     * Captured once, so every listener gets the same track even if another break has begun by the
     * time this runs.
     */
    final TrackInfo trackInfo;

    AdBreakStartedNotifier(PlayerListeners player, TrackInfo trackInfo) {
        this.player = player;
        this.trackInfo = trackInfo;
    }

    @Override
    public void run() {
        for (PlaybackController.PlaybackListener l : player.adBreakListeners) {
            l.onAdBreakStarted(trackInfo);
        }
    }
}
