/*
 * Plain mutable holder for one track's group index, timing, identifiers and pixel size, with
 * equality and hashing over all seven fields.
 */
package com.branovex.android.analytics;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

public class TrackInfo {
    public int groupIndex;
    /**
     * Both times start as ExoPlayer's C.TIME_UNSET until a caller assigns real microsecond values.
     */
    public long startTimeUs = C.TIME_UNSET;
    public long durationUs = C.TIME_UNSET;
    public String id;
    public String label;
    public int width;
    public int height;

    public TrackInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && TrackInfo.class == o.getClass()) {
            TrackInfo trackInfo = (TrackInfo) o;
            return this.groupIndex != trackInfo.groupIndex ? false : (this.startTimeUs != trackInfo.startTimeUs ? false : (this.durationUs != trackInfo.durationUs ? false : (!Util.areEqual(this.id, trackInfo.id) ? false : (!Util.areEqual(this.label, trackInfo.label) ? false : (this.width != trackInfo.width ? false : this.height == trackInfo.height)))));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Integer.valueOf(this.groupIndex).hashCode();
        // Each long is hashed through a Double; equal longs give equal doubles, so hashing stays
        // consistent with equals.
        result = 31 * result + Double.valueOf((double) this.startTimeUs).hashCode();
        result = 31 * result + Double.valueOf((double) this.durationUs).hashCode();
        result = 31 * result + (this.id != null ? this.id.hashCode() : 0);
        result = 31 * result + (this.label != null ? this.label.hashCode() : 0);
        result = 31 * result + Integer.valueOf(this.width).hashCode();
        result = 31 * result + Integer.valueOf(this.height).hashCode();
        return result;
    }
}
