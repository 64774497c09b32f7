/*
 * A Runnable that, when run, reports to each AudioListener in the given PlayerListeners that an
 * audio decoder finished initializing. It passes along the decoder name, timestamp and
 * initialization duration captured at construction.
 */
package com.branovex.android.player;

class AudioDecoderInitializedNotifier implements Runnable {
    final PlayerListeners player;
    final long initializationDurationMs;
    final String decoderName;
    final long initializedTimestampMs;

    AudioDecoderInitializedNotifier(PlayerListeners player, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        this.player = player;
        this.decoderName = decoderName;
        this.initializedTimestampMs = initializedTimestampMs;
        this.initializationDurationMs = initializationDurationMs;
    }

    @Override
    public void run() {
        // The listener collection is read when run() executes rather than at construction, so
        // listeners added or removed in between are taken into account.
        for (AudioListener l : player.audioListeners) {
            l.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }
    }
}
