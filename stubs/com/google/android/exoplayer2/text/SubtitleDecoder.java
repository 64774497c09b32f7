// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import androidx.annotation.Nullable;

/** Decodes subtitle samples: take an input buffer, fill and queue it, then take the output. */
public interface SubtitleDecoder {

    String getName();

    /** The playback position, for decoders that output by time. */
    void setPositionUs(long positionUs);

    /** An input buffer to fill, or null when none is free. */
    @Nullable
    SubtitleInputBuffer dequeueInputBuffer() throws SubtitleDecoderException;

    void queueInputBuffer(SubtitleInputBuffer inputBuffer) throws SubtitleDecoderException;

    /** The next decoded buffer, or null when none is ready. */
    @Nullable
    SubtitleOutputBuffer dequeueOutputBuffer() throws SubtitleDecoderException;

    /** Drops queued input and output. */
    void flush();

    void release();
}
