package com.branovex.playmaker.app.player;

/**
 * Only stores the activity. It overrides nothing, so all behaviour is inherited.
 */
class PlayerActivityCallbacks extends com.branovex.sdk.claws.a_2 {
    final PlayerActivity activity;

    PlayerActivityCallbacks(PlayerActivity activity) {
        this.activity = activity;
    }
}
