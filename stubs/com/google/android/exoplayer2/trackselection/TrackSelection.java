// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.List;

/** A selection of tracks of one group, of which one is selected at a time. */
public interface TrackSelection {

    /** The tracks a selection is to be made of. */
    final class Definition {
        public final TrackGroup group;
        public final int[] tracks;
        /** Reason of a fixed selection (C.SELECTION_REASON_). */
        public final int reason;
        @Nullable public final Object data;

        public Definition(TrackGroup group, int... tracks) {
            this(group, tracks, com.google.android.exoplayer2.C.SELECTION_REASON_UNKNOWN, null);
        }

        public Definition(TrackGroup group, int[] tracks, int reason, @Nullable Object data) {
            this.group = group;
            this.tracks = tracks;
            this.reason = reason;
            this.data = data;
        }
    }

    /** Creates selections. */
    interface Factory {
        /** One selection per definition (null where a definition is null). */
        TrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter);
    }

    /** Called when the selection starts being used. */
    void enable();

    /** Called when the selection stops being used. */
    void disable();

    TrackGroup getTrackGroup();

    /** The number of tracks in the selection. */
    int length();

    /** The format of the track at the index in the selection. */
    Format getFormat(int index);

    /** The index in the group of the track at the index in the selection. */
    int getIndexInTrackGroup(int index);

    /** The index in the selection of the format, or C.INDEX_UNSET. */
    int indexOf(Format format);

    /** The index in the selection of the track at the index in the group, or C.INDEX_UNSET. */
    int indexOf(int indexInTrackGroup);

    Format getSelectedFormat();

    int getSelectedIndexInTrackGroup();

    /** The index in the selection of the selected track. */
    int getSelectedIndex();

    /** Why the selected track is selected (C.SELECTION_REASON_). */
    int getSelectionReason();

    @Nullable
    Object getSelectionData();

    /** Called when the playback speed changes. */
    void onPlaybackSpeed(float speed);

    /** Called when the position jumps. */
    void onDiscontinuity();

    /** Chooses the selected track for the next load. */
    void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators);

    /** How many of the queued chunks to keep; the rest may be discarded. */
    int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue);
}
