// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;

/** How an input can be seeked. */
public interface SeekMap {

    /** An input that cannot be seeked. */
    final class Unseekable implements SeekMap {
        private final long durationUs;

        public Unseekable(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }
    }

    /**
     * ExoPlayer's SeekMap also declares getSeekPoints, which this stub omits.
     */
    boolean isSeekable();

    /** The duration, or {@link C#TIME_UNSET}. */
    long getDurationUs();
}
