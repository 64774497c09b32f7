// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.decoder;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Holds one encoded sample to be decoded. */
public class DecoderInputBuffer extends Buffer {

    /** {@link #data} cannot be replaced: a write past its capacity fails. */
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    /** {@link #data} is replaced by a larger heap buffer when needed. */
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
    /** {@link #data} is replaced by a larger direct buffer when needed. */
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    /** Encryption data of the sample. */
    public final CryptoInfo cryptoInfo;
    /** The sample data, or null for a flags-only buffer. */
    @Nullable public ByteBuffer data;
    /** Presentation time of the sample. */
    public long timeUs;

    private final int bufferReplacementMode;

    /** A buffer that holds only flags and a time, no data. */
    public static DecoderInputBuffer newFlagsOnlyInstance() {
        return new DecoderInputBuffer(BUFFER_REPLACEMENT_MODE_DISABLED);
    }

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.cryptoInfo = new CryptoInfo();
        this.bufferReplacementMode = bufferReplacementMode;
    }

    /** Makes room for {@code length} more bytes, replacing {@link #data} if the mode allows. */
    public void ensureSpaceForWrite(int length) {
        if (data == null) {
            data = createReplacementByteBuffer(length);
            return;
        }
        int capacity = data.capacity();
        int position = data.position();
        int requiredCapacity = position + length;
        if (capacity >= requiredCapacity) {
            return;
        }
        ByteBuffer newData = createReplacementByteBuffer(requiredCapacity);
        if (position > 0) {
            data.flip();
            newData.put(data);
        }
        data = newData;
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

    private ByteBuffer createReplacementByteBuffer(int requiredCapacity) {
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_NORMAL) {
            return ByteBuffer.allocate(requiredCapacity);
        } else if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) {
            return ByteBuffer.allocateDirect(requiredCapacity);
        }
        int currentCapacity = data == null ? 0 : data.capacity();
        throw new IllegalStateException("Buffer too small (" + currentCapacity + " < " + requiredCapacity + ")");
    }
}
