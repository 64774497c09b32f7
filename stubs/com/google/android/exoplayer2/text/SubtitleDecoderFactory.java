// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.Format;

/** Creates the decoder of a subtitle format. */
public interface SubtitleDecoderFactory {

    boolean supportsFormat(Format format);

    SubtitleDecoder createDecoder(Format format);
}
