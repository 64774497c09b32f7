/*
 * Supplies a new ChartOverlayFactory each time the player asks for a view component.
 */
package com.branovex.debug;

import com.branovex.android.player.PlayerViewPlugin;

class ChartOverlayPlugin implements PlayerViewPlugin {

    @Override
    public PlayerViewComponent createComponent() {
        return new ChartOverlayFactory();
    }

}
