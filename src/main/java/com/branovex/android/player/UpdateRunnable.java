/*
 * When run, passes its controller and that controller's current playback state to
 * PlayerController.dispatchPosition.
 */
package com.branovex.android.player;

class UpdateRunnable implements Runnable {
    final PlayerController parent;

    UpdateRunnable(PlayerController parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        PlayerController.dispatchPosition(parent, parent.getPlaybackState());
    }
}
