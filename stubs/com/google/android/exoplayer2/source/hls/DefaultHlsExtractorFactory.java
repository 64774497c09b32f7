// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

/** The default choice of HLS segment extractors, by container format. */
public final class DefaultHlsExtractorFactory implements HlsExtractorFactory {
}
