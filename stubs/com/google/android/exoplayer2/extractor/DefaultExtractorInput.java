// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;

/**
 * An {@link ExtractorInput} over an open {@link DataSource}. Peeked bytes are kept in a buffer
 * ahead of the read position and handed out again by the next reads.
 */
public final class DefaultExtractorInput implements ExtractorInput {

    private final DataSource dataSource;
    private final long streamLength;

    private long position;
    /** Bytes taken from the source but not yet read: buffered[0 .. bufferedLength). */
    private byte[] buffered = new byte[0];
    private int bufferedLength;
    /** How many of the buffered bytes the current peek has looked at. */
    private int peekOffset;

    /**
     * @param position the position in the stream of the source's next byte
     * @param length the length of the stream, or C.LENGTH_UNSET
     */
    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
        this.streamLength = length;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException, InterruptedException {
        if (length == 0) {
            return 0;
        }
        int count;
        if (bufferedLength > 0) {
            count = Math.min(length, bufferedLength);
            System.arraycopy(buffered, 0, target, offset, count);
            consumeBuffered(count);
        } else {
            count = readSource(target, offset, length);
            if (count == C.RESULT_END_OF_INPUT) {
                return C.RESULT_END_OF_INPUT;
            }
        }
        position += count;
        return count;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int done = 0;
        while (done < length) {
            int count = read(target, offset + done, length - done);
            if (count == C.RESULT_END_OF_INPUT) {
                if (done == 0 && allowEndOfInput) {
                    return false;
                }
                throw new EOFException();
            }
            done += count;
        }
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException {
        readFully(target, offset, length, false);
    }

    @Override
    public int skip(int length) throws IOException, InterruptedException {
        return read(new byte[Math.min(length, 4096)], 0, Math.min(length, 4096));
    }

    @Override
    public boolean skipFully(int length, boolean allowEndOfInput) throws IOException, InterruptedException {
        // Read fully in pieces, into one scratch buffer; only the first piece may meet the end.
        byte[] scratch = new byte[Math.min(Math.max(length, 1), 4096)];
        int done = 0;
        while (done < length) {
            int count = Math.min(scratch.length, length - done);
            if (!readFully(scratch, 0, count, done == 0 && allowEndOfInput)) {
                return false;
            }
            done += count;
        }
        return true;
    }

    @Override
    public void skipFully(int length) throws IOException, InterruptedException {
        skipFully(length, false);
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int needed = peekOffset + length;
        if (needed > buffered.length) {
            // The buffer grows to fit or doubles, and it never shrinks. ExoPlayer's class
            // reallocates its peek buffer smaller once much of it is free.
            byte[] grown = new byte[Math.max(needed, buffered.length * 2)];
            System.arraycopy(buffered, 0, grown, 0, bufferedLength);
            buffered = grown;
        }
        while (bufferedLength < needed) {
            int count = readSource(buffered, bufferedLength, needed - bufferedLength);
            if (count == C.RESULT_END_OF_INPUT) {
                if (bufferedLength == peekOffset && allowEndOfInput) {
                    return false;
                }
                throw new EOFException();
            }
            bufferedLength += count;
        }
        System.arraycopy(buffered, peekOffset, target, offset, length);
        peekOffset = needed;
        return true;
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException {
        peekFully(target, offset, length, false);
    }

    @Override
    public void resetPeekPosition() {
        peekOffset = 0;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return streamLength;
    }

    private void consumeBuffered(int count) {
        System.arraycopy(buffered, count, buffered, 0, bufferedLength - count);
        bufferedLength -= count;
        peekOffset = 0;
    }

    private int readSource(byte[] target, int offset, int length) throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return dataSource.read(target, offset, length);
    }
}
