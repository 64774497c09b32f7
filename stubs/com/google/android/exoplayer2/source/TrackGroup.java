// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.util.Arrays;

/** Formats of the same content that a player can switch between. */
public final class TrackGroup {

    /** Number of formats. */
    public final int length;
    /** Id of the group in its manifest (e.g. the adaptation set id), or "" when it has none. */
    public final String id;
    /** Ids of the trick-play groups that belong to this group; empty when there are none. */
    public final int[] trickModeIds;
    /**
     * Index of the group this one is embedded in (e.g. captions carried in a video stream), or
     * {@link C#INDEX_UNSET} when it stands alone.
     */
    public final int embeddedTrackGroupIndex;

    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this("", new int[0], C.INDEX_UNSET, formats);
    }

    public TrackGroup(String id, int[] trickModeIds, int embeddedTrackGroupIndex, Format... formats) {
        this.id = id == null ? "" : id;
        this.trickModeIds = trickModeIds == null ? new int[0] : trickModeIds;
        this.embeddedTrackGroupIndex = embeddedTrackGroupIndex;
        this.formats = formats;
        // An empty format array is accepted here. ExoPlayer's TrackGroup constructor requires at
        // least one format.
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    /** Returns the index of the format (same instance), or {@link C#INDEX_UNSET}. */
    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TrackGroup other = (TrackGroup) obj;
        return length == other.length && id.equals(other.id)
                && embeddedTrackGroupIndex == other.embeddedTrackGroupIndex
                && Arrays.equals(trickModeIds, other.trickModeIds) && Arrays.equals(formats, other.formats);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + Arrays.hashCode(formats);
    }
}
