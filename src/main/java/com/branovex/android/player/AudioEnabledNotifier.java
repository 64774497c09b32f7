/*
 * Posted runnable that hands one set of audio decoder counters to each audio listener of the
 * shared PlayerListeners, reading that list at run time.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.decoder.DecoderCounters;

/**
 * Runnable that reports audio decoder enablement with its counters to every registered audio
 * listener when run.
 */
class AudioEnabledNotifier implements Runnable {

    final PlayerListeners owner;
    /**
     * The same counters object goes to every listener, so a change made by one listener is seen by
     * the next.
     */
    final DecoderCounters counters;

    AudioEnabledNotifier(PlayerListeners owner, DecoderCounters counters) {
        this.owner = owner;
        this.counters = counters;
    }

    @Override
    public void run() {
        for (AudioListener audioListener : owner.audioListeners) {
            audioListener.onAudioEnabled(counters);
        }
    }
}
