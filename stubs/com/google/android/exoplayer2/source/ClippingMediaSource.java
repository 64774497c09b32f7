// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Plays only part of the first window of another source, from {@code startUs} to {@code endUs}
 * ({@link Long#MIN_VALUE} for the end of the source).
 */
public final class ClippingMediaSource extends CompositeMediaSource<Void> {

    private final MediaSource mediaSource;
    private final long startUs;
    private final long endUs;

    public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
        if (startPositionUs < 0) {
            throw new IllegalArgumentException("startPositionUs < 0");
        }
        this.mediaSource = mediaSource;
        this.startUs = startPositionUs;
        this.endUs = endPositionUs;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        prepareChildSource(null, mediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        // This stub accepts any child timeline and clips only window 0. ExoPlayer's
        // ClippingTimeline throws IllegalClippingException when the timeline has more than one
        // period, when a non-seekable window would be clipped from a start above zero, or when the
        // start lies past the resolved end. maybeThrowSourceInfoRefreshError then reports that
        // error.
        refreshSourceInfo(new ClippingTimeline(timeline, startUs, endUs));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        MediaPeriod period = mediaSource.createPeriod(id, allocator, startPositionUs);
        return new ClippingMediaPeriod(period, startUs, endUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mediaSource.releasePeriod(((ClippingMediaPeriod) mediaPeriod).mediaPeriod);
    }

    /** The child's timeline with its first window cut to the clip. */
    private static final class ClippingTimeline extends ForwardingTimeline {
        private final long startUs;
        private final long endUs;

        ClippingTimeline(Timeline timeline, long startUs, long endUs) {
            super(timeline);
            this.startUs = startUs;
            this.endUs = endUs;
        }

        private long resolvedEndUs(long windowDurationUs) {
            if (endUs == Long.MIN_VALUE) {
                return windowDurationUs;
            }
            return windowDurationUs == C.TIME_UNSET ? endUs : Math.min(endUs, windowDurationUs);
        }

        @Override
        public Window getWindow(int windowIndex, Window window, boolean setTag, long defaultPositionProjectionUs) {
            timeline.getWindow(windowIndex, window, setTag, defaultPositionProjectionUs);
            if (windowIndex != 0) {
                return window;
            }
            long end = resolvedEndUs(window.durationUs);
            long start = Math.max(0, startUs);
            window.positionInFirstPeriodUs += start;
            window.durationUs = end == C.TIME_UNSET ? C.TIME_UNSET : end - start;
            if (window.defaultPositionUs != C.TIME_UNSET) {
                long defaultUs = Math.max(window.defaultPositionUs, start);
                if (end != C.TIME_UNSET) {
                    defaultUs = Math.min(defaultUs, end);
                }
                window.defaultPositionUs = defaultUs - start;
            }
            return window;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            timeline.getPeriod(periodIndex, period, setIds);
            if (periodIndex != 0) {
                return period;
            }
            long clippedDurationUs = getWindow(0, new Window()).durationUs;
            long positionInClippedWindowUs = period.getPositionInWindowUs() - startUs;
            long periodDurationUs = clippedDurationUs == C.TIME_UNSET
                    ? C.TIME_UNSET : clippedDurationUs - positionInClippedWindowUs;
            return period.set(period.id, period.uid, period.windowIndex, periodDurationUs, positionInClippedWindowUs);
        }
    }

    /** The child's period, with seeks and buffering held inside the clip. */
    private static final class ClippingMediaPeriod implements MediaPeriod, MediaPeriod.Callback {
        final MediaPeriod mediaPeriod;
        private final long startUs;
        private final long endUs;
        private Callback callback;

        ClippingMediaPeriod(MediaPeriod mediaPeriod, long startUs, long endUs) {
            this.mediaPeriod = mediaPeriod;
            this.startUs = startUs;
            this.endUs = endUs;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            this.callback = callback;
            mediaPeriod.prepare(this, positionUs);
        }

        @Override
        public void onPrepared(MediaPeriod mediaPeriod) {
            callback.onPrepared(this);
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            mediaPeriod.maybeThrowPrepareError();
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return mediaPeriod.getTrackGroups();
        }

        @Override
        public long getBufferedPositionUs() {
            long bufferedUs = mediaPeriod.getBufferedPositionUs();
            if (bufferedUs == Long.MIN_VALUE || (endUs != Long.MIN_VALUE && bufferedUs >= endUs)) {
                return Long.MIN_VALUE;
            }
            return bufferedUs;
        }

        @Override
        public long seekToUs(long positionUs) {
            long clamped = Math.max(positionUs, startUs);
            if (endUs != Long.MIN_VALUE) {
                clamped = Math.min(clamped, endUs);
            }
            return mediaPeriod.seekToUs(clamped);
        }

        @Override
        public void selectTracks(@Nullable TrackSelection[] selections, long positionUs) {
            mediaPeriod.selectTracks(selections, positionUs);
        }

        @Override
        public boolean continueLoading(long positionUs) {
            return mediaPeriod.continueLoading(positionUs);
        }

        @Override
        public boolean isLoading() {
            return mediaPeriod.isLoading();
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            mediaPeriod.reevaluateBuffer(positionUs);
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
            callback.onContinueLoadingRequested(this);
        }
    }
}
