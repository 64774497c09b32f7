package com.branovex.playmaker.app.player;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import androidx.core.app.SharedElementCallback;

import java.util.List;

/**
 * Shared-element callback for the fullscreen activity that coordinates the player with the entry
 * and exit transitions through the activity's isExiting, isBuffering and isPaused flags.
 */
class TransitionCallback
    extends SharedElementCallback {
  final PlayerFullscreenActivity activity;

  TransitionCallback(PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onSharedElementStart(List<String> list,
                          List<View> list1,
                          List<View> list2) {
    // On exit, on Lollipop and later, the window's return transition is replaced with the
    // activity's own exit transition as the shared element starts.
    if (activity.isExiting) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        activity.getWindow().setReturnTransition(
            activity.buildExitTransition());
      }
    } else {
      // On entry, isBuffering marks the transition as running, and the player is reset at once
      // unless isPaused is set.
      activity.isBuffering = true;
      if (!activity.isPaused) {
        activity.resetPlayer();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
  public void onSharedElementEnd(List<String> list,
                List<View> list1,
                List<View> list2) {
    if (!activity.isExiting) {
      // Clearing this keeps the animation end from resetting again after onSharedElementStart has already reset.
      activity.isBuffering = false;
      activity.isPaused = true;
      activity.buildEnterAnimation().start();
    }
  }
}
