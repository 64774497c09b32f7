/*
 * Sets the player view's aspect ratio from each reported video size.
 */
package com.branovex.android.player;

class AspectRatioUpdater extends PlaybackEventAdapter {
    final PlayerView playerView;

    AspectRatioUpdater(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelRatio) {
        // A zero height yields 1 rather than dividing by zero.
        playerView.setAspectRatio(height == 0 ? 1 : (width * pixelRatio) / height);
    }
}
