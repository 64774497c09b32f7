package com.branovex.playmaker.app.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ControllerHideAnimatorListener
    extends AnimatorListenerAdapter {
  final PlayerFullscreenActivity activity;

  ControllerHideAnimatorListener(
      PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  /**
   * Animator also calls onAnimationEnd after a cancel, so hideHandler.scheduleHide() runs either way.
   */
  @Override public void onAnimationEnd(Animator animation) {
    activity.hideHandler.scheduleHide();
  }
}
