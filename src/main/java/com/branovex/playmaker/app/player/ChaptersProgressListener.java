package com.branovex.playmaker.app.player;

import com.branovex.android.player.d_2;

class ChaptersProgressListener extends d_2 {
    final PlayerFragment fragment;

    ChaptersProgressListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Positions arriving while the fragment has no chapters decorator are skipped, not queued.
     */
    @Override
    public void b(long positionMs) {
        if (fragment.chaptersDecorator != null) {
            fragment.chaptersDecorator.highlightAt(positionMs);
        }
    }
}
