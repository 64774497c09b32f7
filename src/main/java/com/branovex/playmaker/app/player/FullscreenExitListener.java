/*
 * When the 360 view's close button is clicked, stereo mode is forced off and the activity applies
 * the change.
 */
package com.branovex.playmaker.app.player;

import com.branovex.sdk.threesixty.PlayerView360;

class FullscreenExitListener implements PlayerView360.OnCloseButtonClickListener {
    final Player360Activity activity;

    FullscreenExitListener(Player360Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCloseButtonClick() {
        // The flag is written first because updateStereoMode reads it.
        activity.stereoModeEnabled = false;
        activity.updateStereoMode();
    }
}
