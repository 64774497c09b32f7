// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;

/** Decides when the player loads media and when it may start playing. */
public interface LoadControl {

    /** Called when the player is prepared. */
    void onPrepared();

    /** Called when tracks are selected. */
    void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

    /** Called when the player is stopped. */
    void onStopped();

    /** Called when the player is released. */
    void onReleased();

    /** The allocator that media buffers are taken from. */
    Allocator getAllocator();

    /** How much media behind the position is kept. */
    long getBackBufferDurationUs();

    /** Whether the back buffer is kept from the previous key frame. */
    boolean retainBackBufferFromKeyframe();

    /** Whether loading should go on with so much media buffered ahead. */
    boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed);

    /** Whether playback may start (or restart after a stall) with so much media buffered. */
    boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering);
}
