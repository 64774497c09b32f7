/*
 * Adapts a VideoTrackSelectionFactory to ExoPlayer's AdaptiveTrackSelectionFactory interface. Each
 * request goes to the owner's createSelection with the definition's track group and track indices,
 * plus the bandwidth meter fixed at construction, so every selection built through one instance
 * shares that meter.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

class BandwidthAdaptiveTrackSelectionFactory implements TrackSelectionUtil.AdaptiveTrackSelectionFactory {
    final BandwidthMeter bandwidthMeter;
    final VideoTrackSelection.VideoTrackSelectionFactory owner;

    BandwidthAdaptiveTrackSelectionFactory(VideoTrackSelection.VideoTrackSelectionFactory owner, BandwidthMeter bandwidthMeter) {
        this.owner = owner;
        this.bandwidthMeter = bandwidthMeter;
    }


    @Override
    public TrackSelection createAdaptiveTrackSelection(TrackSelection.Definition definition) {
        return owner.createSelection(definition.group, bandwidthMeter, definition.tracks);
    }
}
