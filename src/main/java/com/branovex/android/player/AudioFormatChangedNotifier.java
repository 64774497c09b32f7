/*
 * Runnable that forwards one audio format selection, together with its selection reason and media
 * time, to the bitrate listeners of the shared PlayerListeners.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

/**
 * Reports an audio format change, as a format chunk without video quality, to every bitrate listener.
 */
class AudioFormatChangedNotifier implements Runnable {
    final PlayerListeners player;
    final Format format;
    /**
     * Passed through to listeners unchanged; nothing here interprets the reason code.
     */
    final int trackSelectionReason;
    /**
     * Media time in milliseconds, captured at construction, not read when the runnable runs.
     */
    final long mediaTimeMs;

    AudioFormatChangedNotifier(PlayerListeners player, Format format, int trackSelectionReason, long mediaTimeMs) {
        this.player = player;
        this.format = format;
        this.trackSelectionReason = trackSelectionReason;
        this.mediaTimeMs = mediaTimeMs;
    }

    @Override
    public void run() {
        // Reads the bitrate listener list at run time, so listeners added after posting are also
        // notified.
        for (MediaChunkListener listener : player.bitrateListeners) {
            listener.onFormatChunk(format, trackSelectionReason, mediaTimeMs);
        }
    }
}
