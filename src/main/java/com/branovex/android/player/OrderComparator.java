/*
 * Orders player view components by ascending view id.
 */
package com.branovex.android.player;

import java.util.Comparator;

class OrderComparator implements Comparator<PlayerViewPlugin.PlayerViewComponent> {
    final PlayerView playerView;

    OrderComparator(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public int compare(PlayerViewPlugin.PlayerViewComponent c1, PlayerViewPlugin.PlayerViewComponent c2) {
        // Ids 3 and 7 give -4, so 3 sorts first.
        return c1.getViewId() - c2.getViewId();
    }
}
