// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.decoder;

/** Counts of decoder events; updated by a renderer, read on other threads after ensureUpdated. */
public final class DecoderCounters {

    public int decoderInitCount;
    public int decoderReleaseCount;
    public int inputBufferCount;
    public int skippedInputBufferCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;
    public int maxConsecutiveDroppedBufferCount;
    public int droppedToKeyframeCount;

    /** Makes updates made on another thread visible to this one. */
    public synchronized void ensureUpdated() {
        // Entering the monitor is enough to publish the writer's updates.
    }
}
