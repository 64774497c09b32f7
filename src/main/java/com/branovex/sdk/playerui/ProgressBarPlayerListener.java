/*
 * Relays player events to a PlayerControllerProgressBar. State changes go through its state table,
 * while display changes and some errors set visibility directly.
 */
package com.branovex.sdk.playerui;

import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

class ProgressBarPlayerListener extends PlaybackEventAdapter {
    final PlayerControllerProgressBar progressBar;

    ProgressBarPlayerListener(PlayerControllerProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState playbackState) {
        progressBar.applyPlayerState(playbackState);
    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean displayPermitted) {
        // The display permission shows or hides the bar directly, regardless of playback state.
        progressBar.applyVisibility(displayPermitted);
    }

    @Override
    public void onError(BranovexPlayerException e) {
        // Only errors whose severity equals 2 hide the bar; all others leave it as it is.
        if (e.getSeverity() == 2) {
            progressBar.applyVisibility(false);
        }
    }
}
