/*
 * Creates a DebugPlaybackListener for each player, all sharing one DebugPlugin config, so every
 * player gets the same debug logging.
 */
package com.branovex.debug;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;

class DebugPluginFactory implements PlayerViewFactory {

    private final DebugPlugin config;

    DebugPluginFactory(DebugPlugin config) {
        this.config = config;
    }

    @Override
    public PlayerViewListener createViewComponent(PlayerController player) {
        return new DebugPlaybackListener(player, config);
    }
}
