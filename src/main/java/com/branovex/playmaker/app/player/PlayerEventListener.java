package com.branovex.playmaker.app.player;

class PlayerEventListener
    implements com.branovex.android.a.c_2.a_2 {
  final PlayerFullscreenActivity activity;

  PlayerEventListener(PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void a() {
    activity.onControlsVisibilityChanged(true);
  }

  /**
   * Position updates are ignored; only controls visibility is forwarded.
   */
  @Override public void a(long position) {
  }

  @Override public void a(com.branovex.android.a.a_2 info) {
    activity.onControlsVisibilityChanged(false);
  }
}
