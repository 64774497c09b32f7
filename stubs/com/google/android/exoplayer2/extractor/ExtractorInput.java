// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

/** Input of an {@link Extractor}: reading moves the position, peeking looks ahead of it. */
public interface ExtractorInput {

    /** Reads up to length bytes; returns the count or C.RESULT_END_OF_INPUT. */
    int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Reads exactly length bytes; false when the input ends before any is read and that is allowed. */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Skips up to length bytes; returns the count or C.RESULT_END_OF_INPUT. */
    int skip(int length) throws IOException, InterruptedException;

    boolean skipFully(int length, boolean allowEndOfInput) throws IOException, InterruptedException;

    void skipFully(int length) throws IOException, InterruptedException;

    /** Peeks exactly length bytes after the peek position, which moves on. */
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException;

    void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Moves the peek position back to the read position. */
    void resetPeekPosition();

    /**
     * ExoPlayer's interface also declares advancePeekPosition, getPeekPosition and
     * setRetryPosition, which this stub omits.
     */
    long getPosition();

    /** The length of the input, or C.LENGTH_UNSET. */
    long getLength();
}
