/*
 * Delivers one audio sink underrun report to every listener in the owner's audioListeners, in
 * iteration order.
 */
package com.branovex.android.player;

class AudioSinkUnderrunNotifier implements Runnable{
        final PlayerListeners owner;
        final int bufferSize;
        final long bufferedDurationMs;
        final long elapsedMs;

        AudioSinkUnderrunNotifier(PlayerListeners owner, int bufferSize, long bufferedDurationMs, long elapsedMs) {
            this.owner = owner;
            this.bufferSize = bufferSize;
            this.bufferedDurationMs = bufferedDurationMs;
            this.elapsedMs = elapsedMs;
        }

        @Override
        public void run() {
            // The three values are fixed at construction, so a later run still reports what was
            // captured then.
            for (AudioListener audioListener : owner.audioListeners) {
audioListener.onAudioSinkUnderrun(bufferSize, bufferedDurationMs, elapsedMs);
            }
        }
    }
