package com.branovex.playmaker.app.player;

import com.branovex.android.analytics.TrackInfo;

class PlayerEventListener
    implements com.branovex.android.analytics.PlaybackController.PlaybackListener {
  final PlayerFullscreenActivity activity;

  PlayerEventListener(PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onAdBreakFinished() {
    activity.onControlsVisibilityChanged(true);
  }

  /**
   * Ad break progress is ignored; only controls visibility is forwarded.
   */
  @Override public void onAdBreakProgress(long position) {
  }

  @Override public void onAdBreakStarted(TrackInfo info) {
    activity.onControlsVisibilityChanged(false);
  }
}
