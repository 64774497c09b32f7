/*
 * Holds the decoder name and the two timing values fixed at construction; each run calls every
 * video renderer listener with those same values, in list order, reading the list only at run
 * time.
 */
package com.branovex.android.player;

/**
 * Passes the decoder name and the initialization timestamp and duration to every video listener.
 */
class VideoDecoderInitializedNotifier implements Runnable {
    final PlayerListeners player;
    final String decoderName;
    final long timestampMs;
    final long durationMs;

    VideoDecoderInitializedNotifier(PlayerListeners player, String decoderName, long timestampMs, long durationMs) {
        this.player = player;
        this.decoderName = decoderName;
        this.timestampMs = timestampMs;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        for (VideoListener l : player.videoRendererListeners) {
            l.onVideoDecoderInitialized(decoderName, timestampMs, durationMs);
        }
    }
}
