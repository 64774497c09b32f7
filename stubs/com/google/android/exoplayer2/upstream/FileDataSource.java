// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/** Reads a local file. */
public final class FileDataSource extends LocalDataSource {

    /** An error reading the file. */
    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    public FileDataSource() {
        super(false);
    }

    @Override
    protected long openSource(DataSpec dataSpec) throws IOException {
        // Opens a FileInputStream and seeks its channel, where ExoPlayer's FileDataSource seeks a
        // RandomAccessFile; the bytes returned are the same.
        FileInputStream stream = new FileInputStream(dataSpec.uri.getPath());
        inputStream = stream;
        FileChannel channel = stream.getChannel();
        channel.position(dataSpec.position);
        long bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? channel.size() - dataSpec.position : dataSpec.length;
        if (bytesRemaining < 0) {
            throw new EOFException();
        }
        return bytesRemaining;
    }

    @Override
    protected IOException wrap(IOException cause) {
        return new FileDataSourceException(cause);
    }
}
