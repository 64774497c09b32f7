/*
 * Each click flips the activity's stereo mode and asks the activity to apply the new mode.
 */
package com.branovex.playmaker.app.player;

import android.view.View;

class FullscreenToggleListener implements View.OnClickListener {
    final Player360Activity activity;

    FullscreenToggleListener(Player360Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The flag must change before updateStereoMode runs, since that method reads it.
        activity.stereoModeEnabled = !activity.stereoModeEnabled;
        activity.updateStereoMode();
    }
}
