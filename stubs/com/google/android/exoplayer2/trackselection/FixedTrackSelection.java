// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;

import java.util.List;

/** A selection of exactly one track. */
public final class FixedTrackSelection extends BaseTrackSelection {

    private final int reason;
    @Nullable private final Object data;

    public FixedTrackSelection(TrackGroup group, int track) {
        this(group, track, C.SELECTION_REASON_UNKNOWN, null);
    }

    public FixedTrackSelection(TrackGroup group, int track, int reason, @Nullable Object data) {
        super(group, track);
        this.reason = reason;
        this.data = data;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        // The one track stays selected.
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    @Nullable
    public Object getSelectionData() {
        return data;
    }
}
