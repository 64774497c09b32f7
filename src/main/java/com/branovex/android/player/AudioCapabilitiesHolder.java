/*
 * Keeps one shared copy of the device's audio output capabilities. The first getInstance call
 * creates the holder, which registers a receiver and stores the capabilities it returns; later
 * change callbacks overwrite that stored value, and getCapabilities reads whatever was stored
 * last.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;

/**
 * A singleton holder for the current {@link AudioCapabilities}, backed by a single
 * {@link AudioCapabilitiesReceiver}.
 */
public class AudioCapabilitiesHolder implements AudioCapabilitiesReceiver.Listener {
    private static AudioCapabilitiesHolder instance;
    private AudioCapabilitiesReceiver receiver;
    private AudioCapabilities capabilities;

    private AudioCapabilitiesHolder(Context context) {
        // A null context falls back to the context held by PlayerSDK.
        if (context == null) {
            context = PlayerSDK.getContext();
        }
        receiver = new AudioCapabilitiesReceiver(context.getApplicationContext(), this);
        capabilities = receiver.register();
    }

    public static AudioCapabilitiesHolder getInstance(Context context) {
        // The context argument only matters on the first call; every later call returns the holder
        // already created.
        if (instance == null) {
            instance = new AudioCapabilitiesHolder(context);
        }

        return instance;
    }

    public AudioCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        this.capabilities = audioCapabilities;
    }
}
