package com.branovex.thumbnail;

import com.branovex.android.player.PlaybackEventAdapter;

class ForwardingListener extends PlaybackEventAdapter {
  final ThumbnailPlugin.ThumbnailSession session;

  ForwardingListener(ThumbnailPlugin.ThumbnailSession session) {
    this.session = session;
  }

  @Override
  public void onTracksChanged() {
    // Every tracks change triggers a thumbnail load on the session given at construction.
    session.loadThumbnails();
  }
}
