package com.branovex.playmaker.app.player;

class PlayerFragmentCallbacks extends com.branovex.sdk.claws.a_2 {
    final PlayerFragment fragment;

    PlayerFragmentCallbacks(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Any binder update only refreshes the control state. The binder itself is ignored.
     */
    @Override
    public void a(com.branovex.sdk.claws.b_2 binder) {
        fragment.updateControlsState();
    }
}
