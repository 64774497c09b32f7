// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

/** An InputStream over a data source; the source is opened on the first read (or open()). */
public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] singleByteArray = new byte[1];
    private boolean opened;
    private boolean closed;
    private long totalBytesRead;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    /** The number of bytes read so far. */
    public long bytesRead() {
        return totalBytesRead;
    }

    /** Opens the source now; reading opens it otherwise. */
    public void open() throws IOException {
        checkOpened();
    }

    @Override
    public int read() throws IOException {
        int length = read(singleByteArray);
        return length == -1 ? -1 : (singleByteArray[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Reading after close throws an IOException in this stub, whereas ExoPlayer's
        // DataSourceInputStream fails a state check there and throws IllegalStateException.
        if (closed) {
            throw new IOException("Stream closed");
        }
        checkOpened();
        int bytesRead = dataSource.read(buffer, offset, length);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            return -1;
        }
        totalBytesRead += bytesRead;
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            dataSource.close();
            closed = true;
        }
    }

    private void checkOpened() throws IOException {
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
    }
}
