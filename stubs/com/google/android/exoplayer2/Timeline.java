// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.ads.AdPlaybackState;

/** The structure of the media: windows (what can be played) made of periods (pieces of media). */
public abstract class Timeline {

    /** A timeline with no windows and no periods. */
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, boolean setTag, long defaultPositionProjectionUs) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getPeriodCount() {
            return 0;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            return C.INDEX_UNSET;
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            throw new IndexOutOfBoundsException();
        }
    };

    /** A window: a playable span of one or more periods. */
    public static final class Window {
        @Nullable public Object tag;
        @Nullable public Object manifest;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public boolean isSeekable;
        public boolean isDynamic;
        public int firstPeriodIndex;
        public int lastPeriodIndex;
        public long defaultPositionUs;
        public long durationUs;
        public long positionInFirstPeriodUs;

        /** Sets every field and returns this window. */
        public Window set(@Nullable Object tag, @Nullable Object manifest, long presentationStartTimeMs,
                long windowStartTimeMs, boolean isSeekable, boolean isDynamic, long defaultPositionUs, long durationUs,
                int firstPeriodIndex, int lastPeriodIndex, long positionInFirstPeriodUs) {
            this.tag = tag;
            this.manifest = manifest;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            this.firstPeriodIndex = firstPeriodIndex;
            this.lastPeriodIndex = lastPeriodIndex;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            return this;
        }

        public long getDurationUs() {
            return durationUs;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }
    }

    /** A period: one piece of media, e.g. a DASH period or an ad. */
    public static final class Period {
        /**
         * ExoPlayer's Period also has ad accessors such as getAdGroupCount; this stub has none, so
         * ad data is reachable only through adPlaybackState.
         */
        @Nullable public Object id;
        @Nullable public Object uid;
        public int windowIndex;
        public long durationUs;
        private long positionInWindowUs;
        /** The ads played in this period; none unless an ads source set them after {@link #set}. */
        public AdPlaybackState adPlaybackState = AdPlaybackState.NONE;

        /** Sets every field and returns this period. */
        public Period set(@Nullable Object id, @Nullable Object uid, int windowIndex, long durationUs,
                long positionInWindowUs) {
            this.id = id;
            this.uid = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            this.adPlaybackState = AdPlaybackState.NONE;
            return this;
        }

        public long getDurationUs() {
            return durationUs;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }

        public long getPositionInWindowUs() {
            return positionInWindowUs;
        }

        public long getPositionInWindowMs() {
            return C.usToMs(positionInWindowUs);
        }
    }

    /**
     * ExoPlayer's Timeline also offers navigation such as getNextWindowIndex, getNextPeriodIndex
     * and getPeriodPosition, which follow repeat and shuffle modes; this stub has none of them.
     */
    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    public final Window getWindow(int windowIndex, Window window) {
        return getWindow(windowIndex, window, false, 0);
    }

    public final Window getWindow(int windowIndex, Window window, boolean setTag) {
        return getWindow(windowIndex, window, setTag, 0);
    }

    /** Fills the window at the given index. */
    public abstract Window getWindow(int windowIndex, Window window, boolean setTag, long defaultPositionProjectionUs);

    public abstract int getPeriodCount();

    public final Period getPeriod(int periodIndex, Period period) {
        return getPeriod(periodIndex, period, false);
    }

    /** Fills the period at the given index; ids are set only when asked. */
    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    /** The index of the period with the given uid, or {@link C#INDEX_UNSET}. */
    public abstract int getIndexOfPeriod(Object uid);

    public abstract Object getUidOfPeriod(int periodIndex);
}
