/*
 * After the hide animation ends, this sets the landscape controls container to GONE and clears
 * landControlsShown, so the activity treats those controls as hidden.
 */
package com.branovex.playmaker.app.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class LandControlsHideListener
    extends AnimatorListenerAdapter {
  final PlayerFullscreenActivity activity;

  LandControlsHideListener(
      PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onAnimationEnd(Animator animator) {
    activity.controlsContainerLand
        .setVisibility(View.GONE);
    activity.landControlsShown = false;
  }
}
