/*
 * Runnable that, when run, passes one captured Format to onAudioInputFormatChanged of every
 * AudioListener in the owner's audioListeners, as that collection stands at run time.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

class AudioInputFormatNotifier implements Runnable {

    final PlayerListeners owner;
    final Format format;

    AudioInputFormatNotifier(PlayerListeners owner, Format format) {
        this.owner = owner;
        this.format = format;
    }

    @Override
    public void run() {
        for (AudioListener audioListener : owner.audioListeners) {
            audioListener.onAudioInputFormatChanged(format);
        }
    }
}
