/*
 * Captures one input Format at construction and, when run, passes that same instance to each video
 * renderer listener in turn, the list being read only at that moment.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

/**
 * Reports a new video input format to every registered video listener, each receiving the same
 * Format.
 */
class VideoInputFormatNotifier implements Runnable {
    final PlayerListeners player;
    final Format format;

    VideoInputFormatNotifier(PlayerListeners player, Format format) {
        this.player = player;
        this.format = format;
    }

    @Override
    public void run() {
        for (VideoListener videoRendererListener : player.videoRendererListeners) {
            videoRendererListener.onVideoInputFormatChanged(format);
        }
    }
}
