// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the data sources that read something on this device (a file, an asset, a content URI)
 * through a stream: the open, read and close steps and what the transfer listeners are told. IO
 * errors come out wrapped in the subclass's own exception.
 */
abstract class LocalDataSource extends BaseDataSource {

    /** Whether the data ending before the length known at open is an error (else the end of input). */
    private final boolean earlyEndIsError;
    @Nullable private Uri uri;
    private long bytesRemaining;
    private boolean opened;
    /** The stream {@link #openSource} opened, read from here and closed by {@link #closeSource}. */
    @Nullable protected InputStream inputStream;

    LocalDataSource(boolean earlyEndIsError) {
        super(false);
        this.earlyEndIsError = earlyEndIsError;
    }

    /**
     * Opens {@link #inputStream} at the spec's position; returns how many bytes can be read, or
     * C.LENGTH_UNSET.
     */
    protected abstract long openSource(DataSpec dataSpec) throws IOException;

    /** Closes the stream (if open) and lets go of it; a subclass closes here what else it opened. */
    protected void closeSource() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
        }
    }

    /** The subclass's exception for an IO error. */
    protected abstract IOException wrap(IOException cause);

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        try {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            bytesRemaining = openSource(dataSpec);
        } catch (IOException e) {
            throw wrap(e);
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead;
        try {
            int bytesToRead = bytesRemaining == C.LENGTH_UNSET ? readLength
                    : (int) Math.min(bytesRemaining, readLength);
            bytesRead = inputStream.read(buffer, offset, bytesToRead);
        } catch (IOException e) {
            throw wrap(e);
        }
        if (bytesRead == -1) {
            if (earlyEndIsError && bytesRemaining != C.LENGTH_UNSET) {
                throw wrap(new EOFException());
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= bytesRead;
        }
        bytesTransferred(bytesRead);
        return bytesRead;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            closeSource();
        } catch (IOException e) {
            throw wrap(e);
        } finally {
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
