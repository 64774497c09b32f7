// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

/** Creates a new set of extractors, one per supported format. */
public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
