/*
 * A Runnable that, when run, tells each AudioListener held by the given PlayerListeners that audio
 * was disabled, handing over the DecoderCounters captured at construction.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.decoder.DecoderCounters;

class AudioDisabledNotifier implements Runnable {
    final PlayerListeners player;
    final DecoderCounters decoderCounters;

    AudioDisabledNotifier(PlayerListeners player, DecoderCounters decoderCounters) {
        this.player = player;
        this.decoderCounters = decoderCounters;
    }

    @Override
    public void run() {
        for (AudioListener l : player.audioListeners) {
            l.onAudioDisabled(this.decoderCounters);
        }
    }
}
