// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** A DASH period. */
public class Period {

    @Nullable
    public final String id;
    /** Start of the period in the presentation, in milliseconds. */
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    /**
     * Unlike ExoPlayer, whose Period also holds eventStreams and assetIdentifier, this stub keeps
     * only these three fields.
     */
    public Period(@Nullable String id, long startMs, List<AdaptationSet> adaptationSets) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = Collections.unmodifiableList(adaptationSets);
    }

    /** Index of the first adaptation set of the given C.TRACK_TYPE_*, or -1. */
    public int getAdaptationSetIndex(int type) {
        int adaptationCount = adaptationSets.size();
        for (int i = 0; i < adaptationCount; i++) {
            if (adaptationSets.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }
}
