// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.IOException;

/** Reads a container format and hands its tracks and samples to an {@link ExtractorOutput}. */
public interface Extractor {

    /** More can be read. */
    int RESULT_CONTINUE = 0;
    /** The input must be reopened at the position in the holder. */
    int RESULT_SEEK = 1;
    /** The input is read to its end. */
    int RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT;

    /** Whether the input looks like this format; peeks only. */
    boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

    /** Binds the output. */
    void init(ExtractorOutput output);

    /** Reads some of the input; returns a RESULT_ constant. */
    int read(ExtractorInput input, @Nullable PositionHolder seekPosition) throws IOException, InterruptedException;

    /** Prepares for reading from another position (byte position, media time). */
    void seek(long position, long timeUs);

    void release();
}
