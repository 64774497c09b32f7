// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.decoder;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Holds one encoded sample to be decoded. */
public class DecoderInputBuffer extends Buffer {

    /** {@link #data} cannot be replaced by a larger one. */
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    /** {@link #data} may be replaced by a larger heap buffer. */
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    /** Encryption data of the sample. */
    public final CryptoInfo cryptoInfo;
    /** The sample data, or null for a flags-only buffer. */
    @Nullable public ByteBuffer data;
    /** Presentation time of the sample. */
    public long timeUs;

    /** A buffer that holds only flags and a time, no data. */
    public static DecoderInputBuffer newFlagsOnlyInstance() {
        return new DecoderInputBuffer(BUFFER_REPLACEMENT_MODE_DISABLED);
    }

    /** @param bufferReplacementMode one of the modes; the readers here set {@link #data} themselves */
    public DecoderInputBuffer(int bufferReplacementMode) {
        // The mode is ignored and not stored, unlike ExoPlayer, which keeps it to decide whether
        // and how data may be replaced by a larger buffer.
        this.cryptoInfo = new CryptoInfo();
    }

    /** Whether the sample is encrypted. */
    public final boolean isEncrypted() {
        return getFlag(BUFFER_FLAG_ENCRYPTED);
    }

    /** Flips {@link #data} for reading. */
    public final void flip() {
        if (data != null) {
            data.flip();
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
    }
}
