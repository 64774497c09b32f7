/*
 * Bundles a video Format with the selection reason, media time and VideoQuality chosen by the
 * caller, and when run hands all four unchanged to each bitrate listener.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.branovex.android.player.track.VideoQuality;

/**
 * Reports a video format change, as a format chunk with its video quality, to every bitrate listener.
 */
class VideoFormatChangedNotifier implements Runnable {
    final PlayerListeners player;
    final Format format;
    final int trackSelectionReason;
    final long mediaTimeMs;
    /**
     * Supplied by the caller alongside the format rather than derived from it here, so nothing in
     * this class checks it against the format.
     */
    final VideoQuality videoQuality;

    VideoFormatChangedNotifier(PlayerListeners player, Format format, int trackSelectionReason, long mediaTimeMs, VideoQuality videoQuality) {
        this.player = player;
        this.format = format;
        this.trackSelectionReason = trackSelectionReason;
        this.mediaTimeMs = mediaTimeMs;
        this.videoQuality = videoQuality;
    }

    @Override
    public void run() {
        // Goes to bitrateListeners, not playerListeners. The list is read at run time.
        for (MediaChunkListener listener : player.bitrateListeners) {
            listener.onFormatChunkWithData(format, trackSelectionReason, mediaTimeMs, videoQuality);
        }
    }
}
