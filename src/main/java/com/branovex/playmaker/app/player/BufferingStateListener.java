package com.branovex.playmaker.app.player;

import com.branovex.android.player.Ia;
import com.branovex.android.player.d_2;

class BufferingStateListener extends d_2 {
    final Player360Activity activity;

    BufferingStateListener(Player360Activity activity) {
        this.activity = activity;
    }

    /**
     * The loading indicator shows during both Preparing and Buffering. Every other state hides it.
     */
    @Override
    public void a(Ia.l playbackState) {
        activity.setLoadingVisible(playbackState == Ia.l.Buffering || playbackState == Ia.l.Preparing);
    }
}
