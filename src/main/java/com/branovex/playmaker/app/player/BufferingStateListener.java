/*
 * Shows the activity's loading indicator while the player is buffering or preparing. It hides the
 * indicator for every other playback state.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;

class BufferingStateListener extends PlaybackEventAdapter {
    final Player360Activity activity;

    BufferingStateListener(Player360Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState playbackState) {
        // Any other state passes false, so the indicator clears as soon as playback leaves those
        // two states.
        activity.setLoadingVisible(playbackState == PlayerController.PlaybackState.Buffering || playbackState == PlayerController.PlaybackState.Preparing);
    }
}
