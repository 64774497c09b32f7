/*
 * Exposes the current manifest and period index of the controller's player, returning null or
 * C.INDEX_UNSET when no player is available.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

class PlayerPeriodInfo implements PlaybackEngine.ManifestSource {
    final PlayerController controller;

    PlayerPeriodInfo(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public Object getManifest() {
        final ExoPlayer exoPlayer = controller.exoPlayer.get();
        return exoPlayer != null ? exoPlayer.getCurrentManifest() : null;
    }

    @Override
    public int getPeriodIndex() {
        final ExoPlayer exoPlayer = controller.exoPlayer.get();
        if (exoPlayer == null) {
            return C.INDEX_UNSET;
        }
        final Timeline timeline = exoPlayer.getCurrentTimeline();
        final int windowIndex = exoPlayer.getCurrentWindowIndex();
        // A fresh Window is filled on each call.
        final Timeline.Window window = new Timeline.Window();
        timeline.getWindow(windowIndex, window);
        // Converts the timeline-wide period index into one relative to the current window: if the
        // window's first period is 4 and period 6 plays, the result is 2.
        return exoPlayer.getCurrentPeriodIndex() - window.firstPeriodIndex;
    }
}
