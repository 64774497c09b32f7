/*
 * Receives format changes of loaded chunks with the selection reason and media time in
 * milliseconds; the second method also carries the current video quality.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.branovex.android.player.track.VideoQuality;

public interface MediaChunkListener {
    void onFormatChunk(Format trackFormat, int trackSelectionReason, long mediaTimeMs);

    void onFormatChunkWithData(Format trackFormat, int trackSelectionReason, long mediaTimeMs, VideoQuality currentVideoQuality);
}
