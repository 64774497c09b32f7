// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a local file. */
public final class FileDataSource extends LocalDataSource {

    /** An error reading the file. */
    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    @Nullable private RandomAccessFile file;

    public FileDataSource() {
        super(false);
    }

    @Override
    protected long openSource(DataSpec dataSpec) throws IOException {
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        file.seek(dataSpec.position);
        long bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
        if (bytesRemaining < 0) {
            throw new EOFException();
        }
        return bytesRemaining;
    }

    @Override
    protected int readSource(byte[] buffer, int offset, int length) throws IOException {
        return file.read(buffer, offset, length);
    }

    @Override
    protected void closeSource() throws IOException {
        try {
            if (file != null) {
                file.close();
            }
        } finally {
            file = null;
        }
    }

    @Override
    protected IOException wrap(IOException cause) {
        return new FileDataSourceException(cause);
    }
}
