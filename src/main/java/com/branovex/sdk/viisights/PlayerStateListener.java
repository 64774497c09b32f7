package com.branovex.sdk.viisights;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerListener;

/**
 * Releases the decorator on both destroy and release, so the references from a load do not carry
 * over to another player.
 */
class PlayerStateListener implements PlayerControllerListener {
  final ViisightsDecorator decorator;

  PlayerStateListener(ViisightsDecorator decorator) {
    this.decorator = decorator;
  }

  @Override
  public void onPlayerDestroyed(PlayerController playerController) {
    decorator.release();
  }

  @Override
  public void onPlayerReleased(PlayerController playerController) {
    decorator.release();
  }
}
