/*
 * Unregisters every listener and modifier that a DebugPlaybackListener attached to a player, then
 * logs that the controller is gone; DebugPlaybackListener posts it to the player's main handler.
 */
package com.branovex.debug;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.VideoListener;
import com.branovex.utils.Logger;

class ControllerDestroyer implements Runnable {
    final DebugPlaybackListener owner;
    final PlayerController player;

    ControllerDestroyer(DebugPlaybackListener playbackListener, PlayerController player) {
        this.owner = playbackListener;
        this.player = player;
    }

    @Override
    public void run() {
        player.removeListener(owner.downloadListener);
        // The casts pick the removeListener overload for each interface the decoder listener may
        // have been registered under; both are removed whatever the config flags were.
        player.removeListener((VideoListener) owner.decoderListener);
        player.removeListener((PlayerEventListener) owner.decoderListener);
        player.removeRequestModifier(owner.networkLogger);
        player.removeResponseModifier(owner.networkLogger);
        player.removeListener(owner.periodListener);
        Logger.info("DebugPlugin", "Player controller destroyed [Main-Player]");
    }
}
