/*
 * Refreshes the fragment's control state whenever the Claws binder reports a change. The binder
 * argument itself is not used.
 */
package com.branovex.playmaker.app.player;

import com.branovex.sdk.claws.ClawsBinder;
import com.branovex.sdk.claws.ClawsListenerAdapter;

class PlayerFragmentCallbacks extends ClawsListenerAdapter {
    final PlayerFragment fragment;

    PlayerFragmentCallbacks(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClawsChanged(ClawsBinder binder) {
        fragment.updateControlsState();
    }
}
