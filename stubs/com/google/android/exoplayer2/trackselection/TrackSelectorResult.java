// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.util.Util;

/** What a {@link TrackSelector} chose: per renderer a configuration (null: disabled) and a selection. */
public class TrackSelectorResult {

    /** The number of renderers. */
    public final int length;
    public final RendererConfiguration[] rendererConfigurations;
    public final TrackSelectionArray selections;
    /** Opaque data of the selector, given back in {@link TrackSelector#onSelectionActivated}. */
    @Nullable public final Object info;

    public TrackSelectorResult(RendererConfiguration[] rendererConfigurations, TrackSelection[] selections,
            @Nullable Object info) {
        this.rendererConfigurations = rendererConfigurations;
        this.selections = new TrackSelectionArray(selections);
        this.info = info;
        this.length = rendererConfigurations.length;
    }

    /** Whether every renderer gets the same as in the other result. */
    public boolean isEquivalent(@Nullable TrackSelectorResult other) {
        if (other == null || other.selections.length != selections.length) {
            return false;
        }
        for (int i = 0; i < selections.length; i++) {
            if (!isEquivalent(other, i)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the renderer at the index gets the same as in the other result. */
    public boolean isEquivalent(@Nullable TrackSelectorResult other, int index) {
        if (other == null) {
            return false;
        }
        return Util.areEqual(rendererConfigurations[index], other.rendererConfigurations[index])
                && Util.areEqual(selections.get(index), other.selections.get(index));
    }
}
