/*
 * Forwards each player position update to the fragment's chapters decorator so that the chapter at
 * that position is highlighted.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.PlaybackEventAdapter;

class ChaptersProgressListener extends PlaybackEventAdapter {
    final PlayerFragment fragment;

    ChaptersProgressListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositionChanged(long positionMs) {
        // The decorator may not exist yet; updates are dropped until it is set.
        if (fragment.chaptersDecorator != null) {
            fragment.chaptersDecorator.highlightAt(positionMs);
        }
    }
}
