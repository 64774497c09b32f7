package com.branovex.playmaker.app.player;

class PlayerFragmentCallbacks extends com.branovex.sdk.claws.ClawsListenerAdapter {
    final PlayerFragment fragment;

    PlayerFragmentCallbacks(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Any binder update only refreshes the control state. The binder itself is ignored.
     */
    @Override
    public void onClawsChanged(com.branovex.sdk.claws.ClawsBinder binder) {
        fragment.updateControlsState();
    }
}
