// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.dash.manifest.RangedUri;

/** The segments of a DASH representation. */
public interface DashSegmentIndex {

    /** Segment count of an index whose end is not known (live). */
    int INDEX_UNBOUNDED = -1;

    /** Number of the segment holding the given time. */
    long getSegmentNum(long timeUs, long periodDurationUs);

    /** Start time of a segment. */
    long getTimeUs(long segmentNum);

    /** Duration of a segment. */
    long getDurationUs(long segmentNum, long periodDurationUs);

    /** URL and byte range of a segment. */
    RangedUri getSegmentUrl(long segmentNum);

    /** Number of the first segment. */
    long getFirstSegmentNum();

    /** Number of segments, or {@link #INDEX_UNBOUNDED}. */
    int getSegmentCount(long periodDurationUs);

    /** Whether the segments are listed one by one (not computed from a duration). */
    boolean isExplicit();
}
