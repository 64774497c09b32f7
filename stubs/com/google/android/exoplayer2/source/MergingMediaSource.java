// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays several sources side by side (e.g. content and sideloaded subtitles). The timeline is the
 * first source's; a period holds the tracks of every source's matching period.
 */
public final class MergingMediaSource extends CompositeMediaSource<Integer> {

    private final MediaSource[] mediaSources;
    private final Timeline[] timelines;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
        this.timelines = new Timeline[mediaSources.length];
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        for (int i = 0; i < mediaSources.length; i++) {
            prepareChildSource(i, mediaSources[i]);
        }
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        Arrays.fill(timelines, null);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Integer id, MediaSource mediaSource, Timeline timeline) {
        // Nothing checks that the child timelines have matching period counts. ExoPlayer's
        // MergingMediaSource reports an IllegalMergeException on a mismatch instead of refreshing.
        timelines[id] = timeline;
        for (Timeline t : timelines) {
            if (t == null) {
                return;
            }
        }
        refreshSourceInfo(timelines[0]);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        MediaPeriod[] periods = new MediaPeriod[mediaSources.length];
        int periodIndex = timelines[0] != null ? timelines[0].getIndexOfPeriod(id.periodUid) : 0;
        for (int i = 0; i < periods.length; i++) {
            MediaPeriodId childId = id;
            if (i > 0 && timelines[i] != null && periodIndex >= 0 && periodIndex < timelines[i].getPeriodCount()) {
                childId = id.copyWithPeriodUid(timelines[i].getUidOfPeriod(periodIndex));
            }
            periods[i] = mediaSources[i].createPeriod(childId, allocator, startPositionUs);
        }
        return new MergingMediaPeriod(periods);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        MergingMediaPeriod mergingPeriod = (MergingMediaPeriod) mediaPeriod;
        for (int i = 0; i < mediaSources.length; i++) {
            mediaSources[i].releasePeriod(mergingPeriod.periods[i]);
        }
    }

    /** A period made of one period per merged source. */
    private static final class MergingMediaPeriod implements MediaPeriod, MediaPeriod.Callback {

        final MediaPeriod[] periods;
        private Callback callback;
        private int pendingPrepares;
        private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

        MergingMediaPeriod(MediaPeriod[] periods) {
            this.periods = periods;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            this.callback = callback;
            pendingPrepares = periods.length;
            for (MediaPeriod period : periods) {
                period.prepare(this, positionUs);
            }
        }

        @Override
        public void onPrepared(MediaPeriod mediaPeriod) {
            if (--pendingPrepares > 0) {
                return;
            }
            List<TrackGroup> groups = new ArrayList<>();
            for (MediaPeriod period : periods) {
                TrackGroupArray periodGroups = period.getTrackGroups();
                for (int i = 0; i < periodGroups.length; i++) {
                    groups.add(periodGroups.get(i));
                }
            }
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            callback.onPrepared(this);
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            for (MediaPeriod period : periods) {
                period.maybeThrowPrepareError();
            }
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return trackGroups;
        }

        @Override
        public long getBufferedPositionUs() {
            long bufferedPositionUs = Long.MAX_VALUE;
            for (MediaPeriod period : periods) {
                long periodBufferedUs = period.getBufferedPositionUs();
                if (periodBufferedUs != Long.MIN_VALUE) {
                    bufferedPositionUs = Math.min(bufferedPositionUs, periodBufferedUs);
                }
            }
            return bufferedPositionUs == Long.MAX_VALUE ? Long.MIN_VALUE : bufferedPositionUs;
        }

        @Override
        public long seekToUs(long positionUs) {
            positionUs = periods[0].seekToUs(positionUs);
            for (int i = 1; i < periods.length; i++) {
                // The other periods' results are ignored here. ExoPlayer throws an
                // IllegalStateException when a child seeks to a position other than the first
                // period's.
                periods[i].seekToUs(positionUs);
            }
            return positionUs;
        }

        @Override
        public void selectTracks(@Nullable TrackSelection[] selections, long positionUs) {
            for (MediaPeriod period : periods) {
                // This stub gives every child the whole selection array. ExoPlayer's
                // MergingMediaPeriod gives each child only the selections of its own track groups
                // and maps the resulting streams back.
                period.selectTracks(selections, positionUs);
            }
        }

        @Override
        public boolean continueLoading(long positionUs) {
            // Each part loads on its own thread; every one that can load more starts.
            boolean started = false;
            for (MediaPeriod period : periods) {
                started |= period.continueLoading(positionUs);
            }
            return started;
        }

        @Override
        public boolean isLoading() {
            for (MediaPeriod period : periods) {
                if (period.isLoading()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            for (MediaPeriod period : periods) {
                period.reevaluateBuffer(positionUs);
            }
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
            callback.onContinueLoadingRequested(this);
        }
    }
}
