// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A SmoothStreaming media source: loads (or is given) the manifest, publishes a timeline from it
 * and reloads live manifests.
 */
public final class SsMediaSource extends BaseMediaSource {

    /** Live presentation delay used when the factory gives none. */
    public static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30000;
    private static final long MINIMUM_MANIFEST_REFRESH_PERIOD_MS = 5000;

    /** Builds SmoothStreaming media sources. */
    public static final class Factory {

        private final SsChunkSource.Factory chunkSourceFactory;
        @Nullable
        private final DataSource.Factory manifestDataSourceFactory;
        private RetryCounter manifestRetryCounter = RetryCounter.DEFAULT_VOD;
        private RetryCounter segmentsRetryCounter = RetryCounter.DEFAULT_VOD;
        private long livePresentationDelayMs = DEFAULT_LIVE_PRESENTATION_DELAY_MS;
        private long windowStartPositionOverrideMs = C.TIME_UNSET;

        /**
         * @param chunkSourceFactory creates the chunk sources of the stream elements
         * @param manifestDataSourceFactory reads the manifest; may be null for sideloaded manifests
         */
        public Factory(SsChunkSource.Factory chunkSourceFactory,
                @Nullable DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setManifestRetryCounter(RetryCounter manifestRetryCounter) {
            this.manifestRetryCounter = manifestRetryCounter;
            return this;
        }

        public Factory setSegmentsRetryCounter(RetryCounter segmentsRetryCounter) {
            this.segmentsRetryCounter = segmentsRetryCounter;
            return this;
        }

        /** Distance from the live edge at which live playback starts; negative for the default. */
        public Factory setLivePresentationDelayMs(long livePresentationDelayMs) {
            this.livePresentationDelayMs = livePresentationDelayMs;
            return this;
        }

        /**
         * Sets where playback of the window starts, in milliseconds from the window start; a negative
         * value counts back from the window end.
         */
        public Factory setWindowStartPositionOverride(long windowStartPositionMs) {
            this.windowStartPositionOverrideMs = windowStartPositionMs;
            return this;
        }

        public SsMediaSource createMediaSource(SsManifest manifest) {
            return new SsMediaSource(manifest, null, this);
        }

        public SsMediaSource createMediaSource(Uri manifestUri) {
            return new SsMediaSource(null, manifestUri, this);
        }
    }

    private final boolean sideloadedManifest;
    @Nullable
    private final Uri manifestUri;
    private final SsChunkSource.Factory chunkSourceFactory;
    @Nullable
    private final DataSource.Factory manifestDataSourceFactory;
    private final RetryCounter manifestRetryCounter;
    private final RetryCounter segmentsRetryCounter;
    private final long livePresentationDelayMs;
    private final long windowStartPositionOverrideMs;

    @Nullable
    private SsManifest manifest;
    @Nullable
    private Handler handler;
    private boolean loading;
    private int loadAttempts;
    private int loadGeneration;
    @Nullable
    private TransferListener mediaTransferListener;
    /** The periods handed out and not released yet; they learn of reloaded manifests. */
    private final ArrayList<SsMediaPeriod> periods = new ArrayList<>();

    /**
     * Creates a source for a parsed manifest.
     *
     * @param manifest the manifest
     * @param chunkSourceFactory creates the chunk sources of the stream elements
     * @param segmentsRetryCounter retry policy of segment loads
     * @param eventHandler handler for the listener, or null
     * @param eventListener listener of source events, or null
     */
    public SsMediaSource(SsManifest manifest, SsChunkSource.Factory chunkSourceFactory,
            RetryCounter segmentsRetryCounter, @Nullable Handler eventHandler,
            @Nullable MediaSourceEventListener eventListener) {
        this(manifest, null, new Factory(chunkSourceFactory, null).setSegmentsRetryCounter(segmentsRetryCounter));
        if (eventHandler != null && eventListener != null) {
            addEventListener(eventHandler, eventListener);
        }
    }

    private SsMediaSource(@Nullable SsManifest manifest, @Nullable Uri manifestUri, Factory factory) {
        this.manifest = manifest;
        this.manifestUri = manifestUri;
        this.sideloadedManifest = manifest != null;
        this.chunkSourceFactory = factory.chunkSourceFactory;
        this.manifestDataSourceFactory = factory.manifestDataSourceFactory;
        this.manifestRetryCounter = factory.manifestRetryCounter;
        this.segmentsRetryCounter = factory.segmentsRetryCounter;
        this.livePresentationDelayMs = factory.livePresentationDelayMs;
        this.windowStartPositionOverrideMs = factory.windowStartPositionOverrideMs;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        this.mediaTransferListener = mediaTransferListener;
        if (sideloadedManifest) {
            processManifest();
        } else {
            handler = createHandler();
            startLoadingManifest();
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        SsMediaPeriod period = new SsMediaPeriod(manifest, createEventDispatcher(id), chunkSourceFactory,
                this::maybeThrowSourceInfoRefreshError, mediaTransferListener, segmentsRetryCounter);
        periods.add(period);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        periods.remove(mediaPeriod);
        ((SsMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
        loadGeneration++;
        loading = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        manifest = sideloadedManifest ? manifest : null;
        loadAttempts = 0;
    }

    private void startLoadingManifest() {
        if (loading || manifestDataSourceFactory == null || manifestUri == null) {
            return;
        }
        loading = true;
        final Uri uri = manifestUri;
        final int generation = loadGeneration;
        newManifestLoadThread(manifestDataSourceFactory.createDataSource(), uri, new SsManifestParser()::parse, handler,
                loadAttempts + 1, manifestRetryCounter.maxAttempts, () -> generation == loadGeneration,
                load -> onManifestLoadFinished(load.result, load.error), "SsMediaSource:Manifest").start();
    }

    private void onManifestLoadFinished(@Nullable SsManifest loaded, @Nullable IOException error) {
        loading = false;
        if (error != null) {
            retryManifestLoad(handler, this::startLoadingManifest, ++loadAttempts, manifestRetryCounter.maxAttempts,
                    error);
            return;
        }
        loadAttempts = 0;
        manifest = loaded;
        processManifest();
    }

    private void processManifest() {
        SsManifest current = manifest;
        for (SsMediaPeriod period : periods) {
            period.updateManifest(current);
        }
        long startTimeUs = Long.MAX_VALUE;
        long endTimeUs = Long.MIN_VALUE;
        for (SsManifest.StreamElement element : current.streamElements) {
            if (element.chunkCount > 0) {
                startTimeUs = Math.min(startTimeUs, element.getStartTimeUs(0));
                endTimeUs = Math.max(endTimeUs, element.getStartTimeUs(element.chunkCount - 1)
                        + element.getChunkDurationUs(element.chunkCount - 1));
            }
        }

        SinglePeriodTimeline timeline;
        if (startTimeUs == Long.MAX_VALUE) {
            long periodDurationUs = current.isLive ? C.TIME_UNSET : 0;
            timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, periodDurationUs, 0, 0, 0, true,
                    current.isLive, current, null);
        } else if (current.isLive) {
            if (current.dvrWindowLengthUs != C.TIME_UNSET && current.dvrWindowLengthUs > 0) {
                startTimeUs = Math.max(startTimeUs, endTimeUs - current.dvrWindowLengthUs);
            }
            long durationUs = endTimeUs - startTimeUs;
            long delayUs = C.msToUs(livePresentationDelayMs >= 0 ? livePresentationDelayMs
                    : DEFAULT_LIVE_PRESENTATION_DELAY_MS);
            // When no override is set, the default live start in this stub is the delay before the
            // window end, clamped to 0. For example, a 20 s window with a 30 s delay starts at 0.
            // ExoPlayer instead starts no earlier than 5 s into the window, or at half the window
            // if that is shorter; for the same 20 s window that gives 5 s.
            long defaultStartPositionUs = windowStartPositionOverrideMs != C.TIME_UNSET
                    ? resolveStartPositionOverrideUs(windowStartPositionOverrideMs, durationUs)
                    : Math.max(0, durationUs - delayUs);
            timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, durationUs, startTimeUs,
                    defaultStartPositionUs, true, true, current, null);
        } else {
            long durationUs = current.durationUs != C.TIME_UNSET ? current.durationUs : endTimeUs - startTimeUs;
            long defaultStartPositionUs = windowStartPositionOverrideMs != C.TIME_UNSET
                    ? resolveStartPositionOverrideUs(windowStartPositionOverrideMs, durationUs) : 0;
            timeline = new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, startTimeUs + durationUs, durationUs,
                    startTimeUs, defaultStartPositionUs, true, false, current, null);
        }
        refreshSourceInfo(timeline);

        if (!sideloadedManifest && current.isLive && handler != null) {
            // The next live reload is posted a fixed 5 s after each processed manifest in this
            // stub. ExoPlayer measures the 5 s from the start of the previous manifest load, so a
            // slow load is followed by an earlier reload there.
            handler.postDelayed(this::startLoadingManifest, MINIMUM_MANIFEST_REFRESH_PERIOD_MS);
        }
    }
}
