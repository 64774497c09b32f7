// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

/** Chooses the extractors of HLS media segments. */
public interface HlsExtractorFactory {

    /** The factory that picks the extractor from the segment's container. */
    HlsExtractorFactory DEFAULT = new DefaultHlsExtractorFactory();
}
