// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.offline;

/**
 * Names one track of a manifest: period, group (adaptation set or stream element) and track.
 * Keys sort by period, then group, then track.
 */
public final class StreamKey implements Comparable<StreamKey> {

    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    /**
     * Unlike ExoPlayer's StreamKey, this stub is not Parcelable.
     */
    public StreamKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    @Override
    public int compareTo(StreamKey o) {
        int result = periodIndex - o.periodIndex;
        if (result == 0) {
            result = groupIndex - o.groupIndex;
            if (result == 0) {
                result = trackIndex - o.trackIndex;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StreamKey other = (StreamKey) obj;
        return periodIndex == other.periodIndex && groupIndex == other.groupIndex
                && trackIndex == other.trackIndex;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * periodIndex + groupIndex) + trackIndex;
    }

    @Override
    public String toString() {
        return periodIndex + "." + groupIndex + "." + trackIndex;
    }
}
