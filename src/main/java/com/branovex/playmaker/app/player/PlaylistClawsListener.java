/*
 * Claws listener for the playlist activity that overrides nothing, so every callback keeps its
 * ClawsListenerAdapter behaviour.
 */
package com.branovex.playmaker.app.player;

import com.branovex.sdk.claws.ClawsListenerAdapter;

class PlaylistClawsListener
    extends ClawsListenerAdapter {
  final PlayerPlaylistActivity activity;

  PlaylistClawsListener(
      PlayerPlaylistActivity activity) {
    this.activity = activity;
  }
}
