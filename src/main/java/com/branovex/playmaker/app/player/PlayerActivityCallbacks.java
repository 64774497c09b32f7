package com.branovex.playmaker.app.player;

/**
 * Only stores the activity. It overrides nothing, so all behaviour is inherited.
 */
class PlayerActivityCallbacks extends com.branovex.sdk.claws.ClawsListenerAdapter {
    final PlayerActivity activity;

    PlayerActivityCallbacks(PlayerActivity activity) {
        this.activity = activity;
    }
}
