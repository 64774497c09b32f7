/*
 * Stops Nielsen tracking when the player is released; destruction is handled in
 * NielsenComponent.onPlayerDestroyed instead.
 */
package com.branovex.nielsen;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerStateListener;
import com.branovex.utils.Logger;

class NielsenControllerListener implements PlayerStateListener {

    final NielsenComponent component;

    NielsenControllerListener(NielsenComponent component) {
        this.component = component;
    }

    @Override
    public void onPlayerDestroyed(PlayerController controller) {

    }

    @Override
    public void onPlayerReleased(PlayerController controller) {
        // The stopped check keeps a release after Finished or a post-roll from stopping twice.
        // stopped is set even without a tracker, so the next Playing outside an ad break calls
        // play again.
        if (!this.component.stopped) {
            Logger.d("Nielsen-Component", "Stop");
            if (this.component.tracker != null) {
                this.component.tracker.stop();
            }
            this.component.stopped = true;
            this.component.currentChannelName = null;
        }
    }

}
