/*
 * Presents a DataSource as an InputStream whose position advances by every byte handed to a
 * caller, so callers can compare bytes consumed with the optional reported length. Single-byte
 * reads reuse a one-byte buffer created on first use, and bulk reads go straight to the source.
 * The stream never opens the source, so it has to be opened before the first read, and close is
 * the only lifecycle call forwarded.
 */
package com.branovex.sdk.downloader;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts a DataSource to InputStream and counts the bytes read, so the parser's consumption can be
 * queried.
 */
class CountingDataSourceInputStream extends InputStream {

    private final DataSource source;
    private final long length;
    /**
     * Created on the first single-byte read and reused for every later one.
     */
    private byte[] singleByteBuffer;
    /**
     * Total bytes returned to callers; it does not move when the source reports end of input.
     */
    private long position;

    CountingDataSourceInputStream(DataSource source) {
        this(source, -1);
    }

    /**
     * length is only reported and never limits reads. It is -1 when unknown.
     */
    CountingDataSourceInputStream(DataSource source, long length) {
        this.source = source;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    /**
     * Closing the stream also closes the underlying source.
     */
    @Override
    public void close() throws IOException {
        source.close();
        super.close();
    }

    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        if (singleByteBuffer == null) {
            singleByteBuffer = new byte[1];
        }

        int bytesRead = source.read(singleByteBuffer, 0, 1);
        // Any non-positive DataSource result, including its end-of-input marker, becomes -1.
        if (bytesRead <= 0) {
            return -1;
        } else {
            position += 1;
            // Masking keeps the byte in 0..255. For example, byte -1 becomes 255 instead of the
            // end-of-stream value.
            return singleByteBuffer[0] & 255;
        }
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        // A positive result is passed back unchanged: for example, a request for 4096 bytes that
        // yields 1500 returns 1500 and advances position by 1500.
        int bytesRead = source.read(b, offset, length);
        if (bytesRead <= 0) {
            return -1;
        } else {
            position += bytesRead;
            return bytesRead;
        }
    }
}
