// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.annotation.Nullable;

/** Follows the HDMI audio plug broadcast and reports changes of the audio capabilities. */
public final class AudioCapabilitiesReceiver {

    /** Told when the capabilities change. */
    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    @Nullable private BroadcastReceiver receiver;
    @Nullable private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** Starts following the broadcast and returns the current capabilities. */
    public AudioCapabilities register() {
        // A receiver is made and registered on every API level here, whereas ExoPlayer registers
        // none below API 21 and then returns the default capabilities.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isInitialStickyBroadcast()) {
                        onNewAudioCapabilities(AudioCapabilities.getCapabilities(intent));
                    }
                }
            };
        }
        Intent stickyIntent = context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        audioCapabilities = AudioCapabilities.getCapabilities(stickyIntent);
        return audioCapabilities;
    }

    /** Stops following the broadcast. */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onNewAudioCapabilities(AudioCapabilities newAudioCapabilities) {
        if (!newAudioCapabilities.equals(audioCapabilities)) {
            audioCapabilities = newAudioCapabilities;
            listener.onAudioCapabilitiesChanged(newAudioCapabilities);
        }
    }
}
