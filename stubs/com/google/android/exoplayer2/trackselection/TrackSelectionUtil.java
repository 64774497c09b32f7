// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

/** Helpers for building track selections. */
public final class TrackSelectionUtil {

    /** Builds the adaptive selection of a definition. */
    public interface AdaptiveTrackSelectionFactory {
        TrackSelection createAdaptiveTrackSelection(TrackSelection.Definition definition);
    }

    private TrackSelectionUtil() {
    }

    /**
     * One selection per definition: the first definition with several tracks gets an adaptive
     * selection from the factory, every other one a {@link FixedTrackSelection} of its first track.
     */
    public static TrackSelection[] createTrackSelectionsForDefinitions(
            @Nullable TrackSelection.Definition[] definitions, AdaptiveTrackSelectionFactory adaptiveTrackSelectionFactory) {
        TrackSelection[] selections = new TrackSelection[definitions.length];
        boolean createdAdaptiveTrackSelection = false;
        for (int i = 0; i < definitions.length; i++) {
            TrackSelection.Definition definition = definitions[i];
            if (definition == null) {
                continue;
            }
            if (definition.tracks.length > 1 && !createdAdaptiveTrackSelection) {
                createdAdaptiveTrackSelection = true;
                selections[i] = adaptiveTrackSelectionFactory.createAdaptiveTrackSelection(definition);
            } else {
                selections[i] = new FixedTrackSelection(definition.group, definition.tracks[0], definition.reason,
                        definition.data);
            }
        }
        return selections;
    }
}
