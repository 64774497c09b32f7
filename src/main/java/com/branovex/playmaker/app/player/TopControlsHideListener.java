package com.branovex.playmaker.app.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * When the top-controls animation ends, this sets the activity's topControls view to GONE so it no
 * longer takes layout space.
 */
class TopControlsHideListener
    extends AnimatorListenerAdapter {
  final PlayerFullscreenActivity activity;

  TopControlsHideListener(
      PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onAnimationEnd(Animator animation) {
    activity.topControls.setVisibility(View.GONE);
  }
}
