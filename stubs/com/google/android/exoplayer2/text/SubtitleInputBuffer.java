// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/** An encoded subtitle sample. */
public class SubtitleInputBuffer extends DecoderInputBuffer {

    /** Offset of the cue times from the sample time, or Format.OFFSET_SAMPLE_RELATIVE. */
    public long subsampleOffsetUs;

    public SubtitleInputBuffer() {
        super(BUFFER_REPLACEMENT_MODE_NORMAL);
    }
}
