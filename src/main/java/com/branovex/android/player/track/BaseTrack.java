/*
 * Holds the group, track and format indices that locate a track, plus a track-id array, a quality
 * list and a shared static locale that this class only stores. Identity rests on the three indices
 * alone, and subclasses such as VideoTrack add their own fields to equals and hashCode.
 */
package com.branovex.android.player.track;

import com.branovex.android.player.ClientInfo;

import java.util.List;
import java.util.Locale;

public class BaseTrack {
    public static Locale displayLocale = null;
    /**
     * All three indices start at -1 until a setter assigns them.
     */
    private int formatIndex = -1;
    private int trackIndex = -1;
    private int groupIndex = -1;
    private int[] trackIds;
    private List<ClientInfo> qualities;

    public BaseTrack() {
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setQualities(List<ClientInfo> qualities) {
        this.qualities = qualities;
    }

    public void setTrackIds(int[] trackIds) {
        this.trackIds = trackIds;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getFormatIndex() {
        return formatIndex;
    }

    public void setFormatIndex(int formatIndex) {
        this.formatIndex = formatIndex;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps a BaseTrack from ever equalling a
        // subclass instance that has the same indices.
        if (o == null || getClass() != o.getClass()) return false;

        final BaseTrack that = (BaseTrack) o;

        return this.formatIndex == that.formatIndex &&
                this.trackIndex == that.trackIndex &&
                this.groupIndex == that.groupIndex;
    }

    public int hashCode() {
        // With all three indices at -1 the result runs 1, 30, 929 and ends at 28798.
        int result = 1;
        result = 31 * result + (Integer.valueOf(formatIndex)).hashCode();
        result = 31 * result + (Integer.valueOf(trackIndex)).hashCode();
        result = 31 * result + (Integer.valueOf(groupIndex)).hashCode();
        return result;
    }
}
