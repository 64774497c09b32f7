/*
 * Wraps one format together with its group index, its sibling formats and an adaptive flag.
 * Filters accumulate rejection flags on it, and it counts as rejected once any bit is set.
 */
package com.branovex.android.player.selection;

import com.google.android.exoplayer2.Format;

public final class TrackCandidate {
    private final int groupIndex;
    private final Format format;
    private final Format[] formats;
    private final boolean adaptive;

    private int rejectionFlags;

    public TrackCandidate(Format format, int groupIndex, Format[] formats, boolean adaptive) {
        this.format = format;
        this.rejectionFlags = 0;
        this.groupIndex = groupIndex;
        this.formats = formats;
        this.adaptive = adaptive;
    }

    public int getRejectionFlags() {
        return rejectionFlags;
    }

    public void addRejectionFlags(int flags) {
        // Flags are ORed in, so several filters can each add reasons without clearing earlier
        // ones.
        this.rejectionFlags |= flags;
    }

    public Format getFormat() {
        return format;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public boolean isRejected() {
        return rejectionFlags != 0;
    }
}
