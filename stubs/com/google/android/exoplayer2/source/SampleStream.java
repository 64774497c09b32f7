// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.io.IOException;

/** A stream of samples handed to a renderer. */
public interface SampleStream {

    /** Whether data can be read now. */
    boolean isReady();

    /** Throws the error that stops the stream from loading, if any. */
    void maybeThrowError() throws IOException;

    /**
     * Reads a format or a sample into the holder or buffer. Returns one of C.RESULT_NOTHING_READ,
     * C.RESULT_FORMAT_READ or C.RESULT_BUFFER_READ.
     */
    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);

    /** Skips samples up to the position; returns how many were skipped. */
    int skipData(long positionUs);

    /** Cancels the load that currently feeds this stream, if one is running. */
    void cancelLoading();
}
