/*
 * Runnable that, when run, delivers one captured audio session id to onAudioSessionId of each
 * AudioListener in the owner's audioListeners at that moment.
 */
package com.branovex.android.player;

class AudioSessionIdNotifier implements Runnable {
    final PlayerListeners owner;
    final int audioSessionId;

    AudioSessionIdNotifier(PlayerListeners owner, int audioSessionId) {
        this.owner = owner;
        this.audioSessionId = audioSessionId;
    }

    @Override
    public void run() {
        for (AudioListener audioListener : owner.audioListeners) {
            audioListener.onAudioSessionId(audioSessionId);
        }
    }
}
