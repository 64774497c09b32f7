/*
 * When the animation ends, this marks the fullscreen activity as not paused and resets the player
 * if the buffering flag is still set.
 */
package com.branovex.playmaker.app.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class FullscreenAnimationEndListener
    extends AnimatorListenerAdapter {
  final PlayerFullscreenActivity activity;

  FullscreenAnimationEndListener(PlayerFullscreenActivity
      activity) {
    this.activity = activity;
  }

  @Override public void onAnimationEnd(Animator animator) {
    activity.isPaused = false;
    if (activity.isBuffering) {
      activity.resetPlayer();
    }
  }
}
