/*
 * Runnable that, when run, passes the stored decoder counters to onVideoDisabled of each video
 * listener held by PlayerListeners, reading the listener list at run time.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.decoder.DecoderCounters;

class VideoDisabledNotifier implements Runnable {
    final PlayerListeners player;
    final DecoderCounters counters;

    VideoDisabledNotifier(PlayerListeners player, DecoderCounters counters) {
        this.player = player;
        this.counters = counters;
    }

    @Override
    public void run() {
        for (VideoListener videoRendererListener : player.videoRendererListeners) {
            videoRendererListener.onVideoDisabled(counters);
        }
    }
}
