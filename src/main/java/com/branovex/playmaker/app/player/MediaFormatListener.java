/*
 * Passes media format changes from the player to the PlaybackController's callbacks, but only for
 * chunks that come with a VideoQuality.
 */
package com.branovex.playmaker.app.player;

import com.branovex.android.player.MediaChunkListener;
import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.Format;

class MediaFormatListener
    implements MediaChunkListener {
  final PlaybackController owner;

  MediaFormatListener(PlaybackController owner) {
    this.owner = owner;
  }

  /**
   * Left empty, so format chunks without quality data never reach the callbacks.
   */
  @Override public void onFormatChunk(Format format, int trackSelectionReason,
                          long mediaStartTimeMs) {
  }

  @Override public void onFormatChunkWithData(
      Format format, int trackSelectionReason, long mediaStartTimeMs, VideoQuality videoQuality) {
    owner.callbacks.onFormatChanged(format, videoQuality);
  }
}
