/*
 * When a controller animation ends, this asks the fullscreen activity's hideHandler to schedule
 * hiding the controls again.
 */
package com.branovex.playmaker.app.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ControllerAnimatorListener
    extends AnimatorListenerAdapter {
  final PlayerFullscreenActivity activity;

  ControllerAnimatorListener(
      PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onAnimationEnd(Animator animation) {
    activity.hideHandler.scheduleHide();
  }
}
