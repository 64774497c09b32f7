/*
 * A Runnable that, when run, delivers a video-enabled event with its decoder counters to each
 * video listener in the shared PlayerListeners object.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.decoder.DecoderCounters;

class VideoEnabledNotifier implements Runnable {
    final PlayerListeners player;
    final DecoderCounters counters;

    VideoEnabledNotifier(PlayerListeners player, DecoderCounters counters) {
        this.player = player;
        this.counters = counters;
    }

    @Override
    public void run() {
        for (VideoListener l : player.videoRendererListeners) {
            l.onVideoEnabled(counters);
        }
    }
}
