/*
 * Sends each playback position update, together with the player's content duration, to the
 * fragment's hotspot plot when one exists.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;

class HotspotProgressTracker extends PlaybackEventAdapter {
    final PlayerFragment fragment;
    final PlayerController player;

    HotspotProgressTracker(PlayerFragment fragment, PlayerController player) {
        this.fragment = fragment;
        // The player is kept so the duration is read fresh on each update rather than fixed at
        // construction.
        this.player = player;
    }

    @Override
    public void onPositionChanged(long positionMs) {
        // Updates are skipped while the plot is null.
        if (fragment.hotspotPlot != null) {
            fragment.hotspotPlot.setProgress(positionMs, player.getContentDurationUs());
        }
    }
}
