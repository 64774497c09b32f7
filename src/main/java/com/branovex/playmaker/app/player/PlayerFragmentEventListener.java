/*
 * Connects player events to the fragment's UI. Entering the playing state tells the controls
 * helper that a seek has ended, and errors are shown as a type-and-cause message.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

class PlayerFragmentEventListener extends PlaybackEventAdapter {
    final PlayerFragment fragment;

    PlayerFragmentEventListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState playbackState) {
        // This runs on every entry into Playing, not only after a seek.
        if (playbackState == PlayerController.PlaybackState.Playing) {
            fragment.controlsHelper.onSeekEnded();
        }

    }

    @Override
    public void onError(BranovexPlayerException e) {
        // The message is the type name, then " : ", then the cause text. The second argument is
        // true only when the severity equals 2.
        fragment.showError(BranovexPlayerException.typeString(e.getType()) + " : " + e.getCauseMessage(), e.getSeverity() == 2);
    }
}
