package com.branovex.playmaker.app.player;

import com.branovex.android.player.Ia;
import com.branovex.android.player.d_2;

class HotspotProgressTracker extends d_2 {
    final PlayerFragment fragment;
    final Ia player;

    /**
     * Uses the player passed in here rather than looking one up on the fragment for each call.
     */
    HotspotProgressTracker(PlayerFragment fragment, Ia player) {
        this.fragment = fragment;
        this.player = player;
    }

    @Override
    public void b(long positionMs) {
        if (fragment.hotspotPlot != null) {
            fragment.hotspotPlot.a(positionMs, player.r());
        }
    }
}
