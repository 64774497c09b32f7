// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.metadata;

/** Receives metadata as playback reaches it. */
public interface MetadataOutput {

    void onMetadata(Metadata metadata);
}
