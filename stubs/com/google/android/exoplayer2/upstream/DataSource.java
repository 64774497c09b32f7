// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Reads data from a URI. */
public interface DataSource {

    /** Creates data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /** Adds a listener told of the transfers of this source. */
    void addTransferListener(TransferListener transferListener);

    /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns the count, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The URI being read (after redirects), or null when not open. */
    @Nullable
    Uri getUri();

    /** The response headers, if the source has any. */
    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    /** Closes the source. */
    void close() throws IOException;
}
