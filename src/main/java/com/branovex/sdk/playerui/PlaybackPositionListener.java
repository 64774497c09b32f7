/*
 * Feeds player events into PlayerControlsView: speed text, seek window bounds with the live flag,
 * playback state and the time display. The player is read through the view's weak reference on
 * each event, so events that arrive after the player is gone are skipped.
 */
package com.branovex.sdk.playerui;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;

class PlaybackPositionListener extends PlaybackEventAdapter {
    final PlayerControlsView owner;

    PlaybackPositionListener(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        owner.updateSpeedText(speed);
    }

    @Override
    public void onSeekRangeChanged(long windowStart, long windowEnd) {
        owner.windowStart = windowStart;
        owner.windowEnd = windowEnd;
        // Live status comes from the player, not from the window bounds. With no player, it
        // becomes false.
        PlayerController player = owner.playerController != null ? owner.playerController.get() : null;
        owner.isLive = player != null && player.isLiveStream();
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState state) {
        // While owner.isSeeking is set, state changes are not passed on.
        if (!owner.isSeeking && owner.playerController != null && owner.playerController.get() != null) {
            PlayerController player = owner.playerController.get();
            owner.onPlayerStateChanged(state, player);
        }
    }

    @Override
    public void onPositionChanged(long positionMs) {
        if (!owner.isSeeking && owner.playerController != null && owner.playerController.get() != null) {
            PlayerController player = owner.playerController.get();
            // The millisecond argument is unused. Position and content duration are read from the
            // player in microseconds, and these updates are also skipped while seeking.
            owner.updateTimeDisplay(player.getPositionUs(), player.getContentDurationUs());
        }
    }

    @Override
    public void onTracksChanged() {
        // Controls are re-enabled when the tracks change.
        owner.setEnabled(true);
    }
}
