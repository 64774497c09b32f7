/*
 * Hides an expanded seek preview once playback reaches Playing or Pausing after a seek ends.
 * SeekPreviewController.onSeekEnded registers it when the preview is expanded. On the first such
 * state it hides the thumbnail, removes itself from the player controller so it fires only once,
 * and resets the controller's seekFraction to -1.
 */
package com.branovex.playmaker.app.views;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.thumbnail.ThumbnailPlugin;

class OneShotPlayerListener extends PlaybackEventAdapter {
    final SeekPreviewController controller;
    final ThumbnailPlugin.ThumbnailViewPlugin callback;

    OneShotPlayerListener(SeekPreviewController controller, ThumbnailPlugin.ThumbnailViewPlugin callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState newState) {
        if (newState == PlayerController.PlaybackState.Playing || newState == PlayerController.PlaybackState.Pausing) {

            // Make sure we are no longer using the seek preview
            callback.hide();
            controller.playerView.getPlayerController().removeListener(this);
            controller.seekFraction = -1;
        }
    }
}
