// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/** A source of one sample file (e.g. side-loaded subtitles) with a known format. */
public final class SingleSampleMediaSource extends BaseMediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Format format;
    private final long durationUs;

    /**
     * @param uri where the sample is read from
     * @param dataSourceFactory creates the data source that reads it
     * @param format the sample's format
     * @param durationUs the duration of the media, or C.TIME_UNSET
     */
    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        refreshSourceInfo(new SinglePeriodTimeline(durationUs, true, false));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // The period never reads the uri and never uses dataSourceFactory. ExoPlayer's
        // SingleSampleMediaPeriod loads the whole sample through a data source from the factory
        // and serves it as a sample stream.
        return new SingleSampleMediaPeriod(new TrackGroupArray(new TrackGroup(format)));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // Nothing to release.
    }

    @Override
    protected void releaseSourceInternal() {
        // Nothing to release.
    }

    /** The period: one track of the sample's format, prepared at once. */
    private static final class SingleSampleMediaPeriod implements MediaPeriod {
        private final TrackGroupArray trackGroups;

        SingleSampleMediaPeriod(TrackGroupArray trackGroups) {
            this.trackGroups = trackGroups;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            callback.onPrepared(this);
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            // Nothing is loaded to prepare.
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return trackGroups;
        }

        @Override
        public long getBufferedPositionUs() {
            // The stand-in engine loads no samples; the period counts as fully buffered.
            return Long.MIN_VALUE;
        }

        @Override
        public long seekToUs(long positionUs) {
            return positionUs == C.TIME_UNSET ? 0 : positionUs;
        }
    }
}
