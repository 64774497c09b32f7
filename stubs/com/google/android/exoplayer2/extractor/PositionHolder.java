// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

/** Holds the byte position an extractor wants to continue from. */
public final class PositionHolder {

    public long position;
}
