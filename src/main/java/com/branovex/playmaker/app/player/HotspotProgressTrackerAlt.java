/*
 * Behaves like HotspotProgressTracker: each position update goes to the fragment's hotspot plot,
 * if present, with the player's content duration.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;

class HotspotProgressTrackerAlt extends PlaybackEventAdapter {
    final PlayerFragment fragment;
    final PlayerController player;

    HotspotProgressTrackerAlt(PlayerFragment fragment, PlayerController player) {
        this.fragment = fragment;
        // The duration is fetched from this player on every call, so it follows the loaded
        // content.
        this.player = player;
    }

    @Override
    public void onPositionChanged(long positionMs) {
        // A null plot means the update is ignored.
        if (fragment.hotspotPlot != null) {
            fragment.hotspotPlot.setProgress(positionMs, player.getContentDurationUs());
        }
    }
}
