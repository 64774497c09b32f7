package com.branovex.playmaker.app.player;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler that sends a tap on its view to the fullscreen activity's subtitle-track
 * selection through onSelectSubtitleClick.
 */
class SubtitleClickListener
    extends DebouncingOnClickListener {
  final PlayerFullscreenActivity$$ViewBinder binder;
  final PlayerFullscreenActivity activity;

  SubtitleClickListener(PlayerFullscreenActivity$$ViewBinder
      binder, PlayerFullscreenActivity
      activity) {
    this.binder = binder;
    this.activity = activity;
  }

  /**
   * The DebouncingOnClickListener base calls this only for a click it accepts, so rapid repeat
   * taps do not reach the activity.
   */
  @Override public void doClick(View view) {
    activity.onSelectSubtitleClick();
  }
}
