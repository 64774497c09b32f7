// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.audio.AudioAttributes;

/**
 * Holds the audio focus for a player and tells how loud it may play: 1 with focus, 0.2 while
 * another app ducks it, 0 while focus is lost. With null attributes no focus is requested and the
 * multiplier stays 1.
 */
public final class AudioFocusManagerProxy {

    /** Told when the volume multiplier changes. */
    public interface VolumeMultiplayerListener {
        void onVolumeMultiplier(float multiplier);
    }

    private static final float VOLUME_MULTIPLIER_DUCK = 0.2f;
    private static final float VOLUME_MULTIPLIER_DEFAULT = 1.0f;

    private final ExoPlayer player;
    @Nullable private final AudioManager audioManager;
    private final VolumeMultiplayerListener listener;
    @Nullable private final AudioAttributes audioAttributes;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    @Nullable private AudioFocusRequest focusRequest;
    private float volumeMultiplier = VOLUME_MULTIPLIER_DEFAULT;
    private boolean hasFocus;

    public AudioFocusManagerProxy(ExoPlayer player, Context context, VolumeMultiplayerListener listener,
            @Nullable AudioAttributes audioAttributes) {
        this.player = player;
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.audioAttributes = audioAttributes;
        this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                handleFocusChange(focusChange);
            }
        };
        requestFocus();
    }

    /** The factor to scale the player's volume by. */
    public float getVolumeMultiplier() {
        return volumeMultiplier;
    }

    /** Gives the focus up. */
    public void release() {
        if (!hasFocus || audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
        hasFocus = false;
    }

    private void requestFocus() {
        if (audioAttributes == null || audioManager == null) {
            return;
        }
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes.getAudioAttributesV21())
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void handleFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                setVolumeMultiplier(VOLUME_MULTIPLIER_DEFAULT);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setVolumeMultiplier(VOLUME_MULTIPLIER_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                setVolumeMultiplier(0f);
                break;
            default:
                break;
        }
    }

    private void setVolumeMultiplier(float multiplier) {
        if (volumeMultiplier != multiplier) {
            volumeMultiplier = multiplier;
            listener.onVolumeMultiplier(multiplier);
        }
    }
}
