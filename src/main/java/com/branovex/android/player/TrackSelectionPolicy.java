/*
 * Abstract hooks that a track selector can query for per-track weights, format support, per-track
 * support and adaptive support.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

public abstract class TrackSelectionPolicy {

    public abstract float getTrackWeight(int index);

    public abstract int getFormatSupport(Format format);
    
    public abstract boolean isTrackSupported(int rendererIndex, int trackIndex);

    public abstract int getAdaptiveSupport(int rendererId, int i);

}
