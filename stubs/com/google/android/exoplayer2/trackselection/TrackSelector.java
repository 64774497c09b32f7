// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Chooses the tracks each renderer plays. */
public abstract class TrackSelector {

    /** Told when selections made before may no longer hold. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    @Nullable private InvalidationListener listener;
    @Nullable private BandwidthMeter bandwidthMeter;

    /** Called by the player that uses the selector. */
    public final void init(InvalidationListener listener, BandwidthMeter bandwidthMeter) {
        this.listener = listener;
        this.bandwidthMeter = bandwidthMeter;
    }

    /** Chooses tracks for the renderers from the groups of a period. */
    public abstract TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities,
            TrackGroupArray trackGroups, MediaSource.MediaPeriodId periodId, Timeline timeline)
            throws ExoPlaybackException;

    /** Called when a result is put to use; {@code info} is its {@link TrackSelectorResult#info}. */
    public abstract void onSelectionActivated(@Nullable Object info);

    /** Tells the player to select again. */
    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }

    /** The meter given by the player, or null before {@link #init}. */
    @Nullable
    protected final BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }
}
