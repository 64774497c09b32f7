// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import java.util.Arrays;

/** The track selections of the renderers, by renderer index (null where none). */
public final class TrackSelectionArray {

    public final int length;

    private final TrackSelection[] trackSelections;
    private int hashCode;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    @Nullable
    public TrackSelection get(int index) {
        return trackSelections[index];
    }

    /** A copy of the selections. */
    public TrackSelection[] getAll() {
        return trackSelections.clone();
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = 17 * 31 + Arrays.hashCode(trackSelections);
        }
        return hashCode;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(trackSelections, ((TrackSelectionArray) obj).trackSelections);
    }
}
