// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

import androidx.annotation.Nullable;

import java.util.Arrays;

/** The audio encodings a connected output (e.g. HDMI) can play through passthrough. */
public final class AudioCapabilities {

    private static final int DEFAULT_MAX_CHANNEL_COUNT = 8;

    /** Stereo PCM only. */
    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES =
            new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, DEFAULT_MAX_CHANNEL_COUNT);

    private final int[] supportedEncodings;
    /**
     * ExoPlayer exposes this through getMaxChannelCount; this stub has no getter and uses the
     * value only in equals, hashCode and toString.
     */
    private final int maxChannelCount;

    /** The current capabilities, read from the sticky HDMI audio plug broadcast. */
    public static AudioCapabilities getCapabilities(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        return getCapabilities(intent);
    }

    /** The capabilities described by an HDMI audio plug intent (null: defaults). */
    static AudioCapabilities getCapabilities(@Nullable Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return DEFAULT_AUDIO_CAPABILITIES;
        }
        return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, DEFAULT_MAX_CHANNEL_COUNT));
    }

    public AudioCapabilities(@Nullable int[] supportedEncodings, int maxChannelCount) {
        if (supportedEncodings != null) {
            this.supportedEncodings = Arrays.copyOf(supportedEncodings, supportedEncodings.length);
            Arrays.sort(this.supportedEncodings);
        } else {
            this.supportedEncodings = new int[0];
        }
        this.maxChannelCount = maxChannelCount;
    }

    /** Whether the encoding (an AudioFormat.ENCODING_ value) can be played. */
    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(supportedEncodings, encoding) >= 0;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioCapabilities)) {
            return false;
        }
        AudioCapabilities that = (AudioCapabilities) other;
        return Arrays.equals(supportedEncodings, that.supportedEncodings) && maxChannelCount == that.maxChannelCount;
    }

    @Override
    public int hashCode() {
        return maxChannelCount + 31 * Arrays.hashCode(supportedEncodings);
    }

    @Override
    public String toString() {
        return "AudioCapabilities[maxChannelCount=" + maxChannelCount + ", supportedEncodings="
                + Arrays.toString(supportedEncodings) + "]";
    }
}
