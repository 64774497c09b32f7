package com.branovex.playmaker.app.player;

/**
 * This overrides nothing; every callback keeps the base class behaviour.
 */
class PlaylistClawsListener
    extends com.branovex.sdk.claws.a_2 {
  final PlayerPlaylistActivity activity;

  PlaylistClawsListener(
      PlayerPlaylistActivity activity) {
    this.activity = activity;
  }
}
