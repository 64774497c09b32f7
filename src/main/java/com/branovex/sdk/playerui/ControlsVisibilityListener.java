package com.branovex.sdk.playerui;

import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.analytics.TrackInfo;

class ControlsVisibilityListener implements PlaybackController.PlaybackListener {
    final PlayerControlsView owner;
    private boolean wasVisible;

    ControlsVisibilityListener(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public void onAdBreakFinished() {
        owner.setEnabled(true);
        owner.shownOnStart = true;
        if (wasVisible) {
            owner.showControls(false);
        }
    }

    @Override
    public void onAdBreakProgress(long positionMillis) {
        // do nothing
    }

    @Override
    public void onAdBreakStarted(TrackInfo adBreak) {
        // Disables controls and blocks gestures while the ad break plays. Their visibility is
        // remembered first so onAdBreakFinished can restore it.
        owner.setEnabled(false);
        wasVisible = owner.visibilityController.isVisible();
        owner.shownOnStart = false;
        owner.visibilityController.hideAnimated(false);
    }
}
