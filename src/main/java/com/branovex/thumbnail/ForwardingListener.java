package com.branovex.thumbnail;

import com.branovex.android.player.PlaybackEventAdapter;

class ForwardingListener extends PlaybackEventAdapter {
  final ThumbnailPlugin.ThumbnailSession listener;

  ForwardingListener(ThumbnailPlugin.ThumbnailSession treeCreator) {
    this.listener = treeCreator;
  }

  @Override
  public void onTracksChanged() {
    // Every tracks change triggers a thumbnail load on the session given at construction.
    listener.loadThumbnails();
  }
}
