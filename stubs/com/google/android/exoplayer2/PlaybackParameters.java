// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

/** Playback speed and pitch, plus this build's playback tuning. */
public final class PlaybackParameters {

    /** Normal speed and pitch, no tuning. */
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;
    public final float pitch;
    public final boolean skipSilence;
    /** Tuning mode applied by the playback loop (0: none); fork addition. */
    public final int tuningMode;
    /** Value for {@link #tuningMode}; fork addition. */
    public final float tuningValue;

    public PlaybackParameters(float speed) {
        this(speed, 1f, false, 0, 0f);
    }

    public PlaybackParameters(float speed, float pitch) {
        this(speed, pitch, false, 0, 0f);
    }

    public PlaybackParameters(float speed, float pitch, boolean skipSilence, int tuningMode, float tuningValue) {
        if (speed <= 0 || pitch <= 0) {
            throw new IllegalArgumentException("speed and pitch must be positive");
        }
        this.speed = speed;
        this.pitch = pitch;
        this.skipSilence = skipSilence;
        this.tuningMode = tuningMode;
        this.tuningValue = tuningValue;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PlaybackParameters other = (PlaybackParameters) obj;
        // Unlike ExoPlayer, equality here also needs the same tuningMode and tuningValue, and
        // hashCode mixes them in too, so two parameter sets that differ only in tuning are not
        // equal.
        return speed == other.speed && pitch == other.pitch && skipSilence == other.skipSilence
                && tuningMode == other.tuningMode && tuningValue == other.tuningValue;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Float.floatToRawIntBits(speed);
        result = 31 * result + Float.floatToRawIntBits(pitch);
        result = 31 * result + (skipSilence ? 1 : 0);
        result = 31 * result + tuningMode;
        result = 31 * result + Float.floatToRawIntBits(tuningValue);
        return result;
    }
}
