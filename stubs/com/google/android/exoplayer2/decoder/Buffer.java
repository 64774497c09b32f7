// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.decoder;

/** Base of decoder buffers: a set of flags. */
public abstract class Buffer {

    /** Flag of a buffer that holds a key frame. */
    public static final int BUFFER_FLAG_KEY_FRAME = 1;
    /** Flag of the buffer that ends the stream. */
    public static final int BUFFER_FLAG_END_OF_STREAM = 4;
    /** Flag of a sample that is decoded but not rendered. */
    public static final int BUFFER_FLAG_DECODE_ONLY = 1 << 31;
    /** Flag of an encrypted sample. */
    public static final int BUFFER_FLAG_ENCRYPTED = 1 << 30;

    private int flags;

    /** Clears the flags. */
    public void clear() {
        flags = 0;
    }

    public final boolean isDecodeOnly() {
        return getFlag(BUFFER_FLAG_DECODE_ONLY);
    }

    public final boolean isEndOfStream() {
        return getFlag(BUFFER_FLAG_END_OF_STREAM);
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void addFlag(int flag) {
        flags |= flag;
    }

    protected final boolean getFlag(int flag) {
        return (flags & flag) == flag;
    }
}
