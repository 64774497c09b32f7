package com.branovex.playmaker.app.player;

import com.branovex.android.player.Ia;
import com.branovex.android.player.d_2;

class HotspotProgressTrackerAlt extends d_2 {
    final PlayerFragment fragment;
    final Ia player;

    HotspotProgressTrackerAlt(PlayerFragment fragment, Ia player) {
        this.fragment = fragment;
        this.player = player;
    }

    /**
     * Positions arriving before the fragment has a hotspot plot are skipped, not queued.
     */
    @Override
    public void b(long positionMs) {
        if (fragment.hotspotPlot != null) {
            fragment.hotspotPlot.a(positionMs, player.r());
        }
    }
}
