package com.branovex.playmaker.app.player;

/**
 * This overrides nothing; every callback keeps the base class behaviour.
 */
class PlaylistClawsListener
    extends com.branovex.sdk.claws.ClawsListenerAdapter {
  final PlayerPlaylistActivity activity;

  PlaylistClawsListener(
      PlayerPlaylistActivity activity) {
    this.activity = activity;
  }
}
