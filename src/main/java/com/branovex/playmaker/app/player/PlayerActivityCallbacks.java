/*
 * A Claws listener for the player activity that overrides nothing, so every callback keeps the
 * adapter's default behavior.
 */
package com.branovex.playmaker.app.player;

import com.branovex.sdk.claws.ClawsListenerAdapter;

class PlayerActivityCallbacks extends ClawsListenerAdapter {
    final PlayerActivity activity;

    PlayerActivityCallbacks(PlayerActivity activity) {
        this.activity = activity;
    }
}
