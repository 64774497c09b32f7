// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.ads;

import java.util.Arrays;

/** Where ad groups sit in the content. */
public final class AdPlaybackState {

    /** A state without ads. */
    public static final AdPlaybackState NONE = new AdPlaybackState();

    /** Number of ad groups. */
    public final int adGroupCount;
    /**
     * Content positions of the ad groups in microseconds, ascending; {@link Long#MIN_VALUE} for a
     * post-roll.
     */
    public final long[] adGroupTimesUs;

    public AdPlaybackState(long... adGroupTimesUs) {
        this.adGroupTimesUs = Arrays.copyOf(adGroupTimesUs, adGroupTimesUs.length);
        this.adGroupCount = adGroupTimesUs.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(adGroupTimesUs, ((AdPlaybackState) obj).adGroupTimesUs);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(adGroupTimesUs);
    }
}
