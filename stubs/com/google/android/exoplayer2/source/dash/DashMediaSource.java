// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A DASH media source: loads (or is given) the manifest, learns the server's clock for live
 * manifests from their UTC timing element, publishes a timeline built from it and reloads dynamic
 * manifests. Its periods expose one track group per adaptation set.
 */
public final class DashMediaSource extends BaseMediaSource {

    /** Live presentation delay used when neither the factory nor the manifest gives one. */
    public static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30000;
    /** Reload interval of a dynamic manifest whose minimumUpdatePeriod is 0. */
    private static final long DEFAULT_MIN_UPDATE_PERIOD_MS = 5000;

    /** Builds DASH media sources. */
    public static final class Factory {

        private final DashChunkSource.Factory chunkSourceFactory;
        @Nullable
        private final DataSource.Factory manifestDataSourceFactory;
        private final boolean alignOnSegments;
        private final long utcTimingTimeoutSec;

        private DashManifestParser manifestParser;
        private RetryCounter manifestRetryCounter = RetryCounter.DEFAULT_VOD;
        private RetryCounter segmentsRetryCounter = RetryCounter.DEFAULT_VOD;
        private RetryCounter staleRetryCounter = RetryCounter.DEFAULT_LIVE;
        @Nullable
        private SourceErrorListener sourceErrorListener;
        @Nullable
        private UtcTimingElement customUtcTimingElement;
        private long customUtcTimingTimeoutMs;
        private boolean clipPeriods;
        private boolean groupTrickPlayAdaptations = true;
        private boolean enableWorkaroundEveryVideoFrameIsSyncFrame;
        private long windowStartPositionOverrideMs = C.TIME_UNSET;
        private long livePresentationDelayMs = C.TIME_UNSET;

        /**
         * @param chunkSourceFactory creates the chunk sources of the periods
         * @param manifestDataSourceFactory reads the manifest; may be null for sideloaded manifests
         * @param alignOnSegments whether live positions are aligned on segment starts
         * @param utcTimingTimeoutSec how long a UTC timing request may take, 0 for the default
         */
        public Factory(DashChunkSource.Factory chunkSourceFactory,
                @Nullable DataSource.Factory manifestDataSourceFactory, boolean alignOnSegments,
                long utcTimingTimeoutSec) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
            this.alignOnSegments = alignOnSegments;
            this.utcTimingTimeoutSec = utcTimingTimeoutSec;
        }

        public Factory setManifestParser(DashManifestParser manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        public Factory setManifestRetryCounter(RetryCounter manifestRetryCounter) {
            this.manifestRetryCounter = manifestRetryCounter;
            return this;
        }

        public Factory setSegmentsRetryCounter(RetryCounter segmentsRetryCounter) {
            this.segmentsRetryCounter = segmentsRetryCounter;
            return this;
        }

        /** Retry policy for reloads of a live manifest that has not changed. */
        public Factory setStaleRetryCounter(RetryCounter staleRetryCounter) {
            this.staleRetryCounter = staleRetryCounter;
            return this;
        }

        public Factory setSourceErrorListener(@Nullable SourceErrorListener sourceErrorListener) {
            this.sourceErrorListener = sourceErrorListener;
            return this;
        }

        /** Uses this UTC timing element instead of the manifest's, with its own timeout. */
        public Factory setCustomUTCTimingElement(UtcTimingElement utcTimingElement, long timeoutMs) {
            this.customUtcTimingElement = utcTimingElement;
            this.customUtcTimingTimeoutMs = timeoutMs;
            return this;
        }

        /** Whether media is clipped at period boundaries. */
        public Factory setClipPeriods(boolean clipPeriods) {
            this.clipPeriods = clipPeriods;
            return this;
        }

        /** Whether trick-play adaptation sets are grouped with their main sets. */
        public Factory setGroupTrickPlayAdaptations(boolean groupTrickPlayAdaptations) {
            this.groupTrickPlayAdaptations = groupTrickPlayAdaptations;
            return this;
        }

        public Factory setEnableWorkaroundEveryVideoFrameIsSyncFrame(boolean enable) {
            this.enableWorkaroundEveryVideoFrameIsSyncFrame = enable;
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

        /** Distance from the live edge at which live playback starts; negative for the default. */
        public Factory setLivePresentationDelayMs(long livePresentationDelayMs) {
            this.livePresentationDelayMs = livePresentationDelayMs;
            return this;
        }

        /** Creates a source for a manifest that is already parsed. */
        public DashMediaSource createMediaSource(DashManifest manifest) {
            // Unlike ExoPlayer, whose Factory rejects a dynamic manifest here with an
            // IllegalArgumentException, this stub accepts any manifest, live ones included.
            return new DashMediaSource(manifest, null, this);
        }

        /** Creates a source that loads the manifest from the URI. */
        public DashMediaSource createMediaSource(Uri manifestUri) {
            if (manifestParser == null) {
                manifestParser = new DashManifestParser();
            }
            return new DashMediaSource(null, manifestUri, this);
        }
    }

    private final DashChunkSource.Factory chunkSourceFactory;
    @Nullable
    private final DataSource.Factory manifestDataSourceFactory;
    @Nullable
    private final DashManifestParser manifestParser;
    private final boolean sideloadedManifest;
    private final boolean alignOnSegments;
    private final long utcTimingTimeoutSec;
    private final RetryCounter manifestRetryCounter;
    private final RetryCounter segmentsRetryCounter;
    private final RetryCounter staleRetryCounter;
    @Nullable
    private final SourceErrorListener sourceErrorListener;
    @Nullable
    private final UtcTimingElement customUtcTimingElement;
    private final long customUtcTimingTimeoutMs;
    private final boolean clipPeriods;
    private final boolean groupTrickPlayAdaptations;
    private final boolean enableWorkaroundEveryVideoFrameIsSyncFrame;
    private final long windowStartPositionOverrideMs;
    private final long livePresentationDelayMs;

    @Nullable
    private Uri manifestUri;
    @Nullable
    private DashManifest manifest;
    @Nullable
    private Handler handler;
    @Nullable
    private Thread manifestLoadThread;
    private long manifestLoadEndTimestampMs;
    private int manifestLoadAttempts;
    private int firstPeriodId;
    private int loadGeneration;
    /** Server time minus elapsed realtime, once a UTC timing element was resolved. */
    private long elapsedRealtimeOffsetMs;
    private boolean hasElapsedRealtimeOffset;
    private boolean utcTimingResolved;
    @Nullable
    private TransferListener mediaTransferListener;
    /** The periods handed out and not released yet; they learn of reloaded manifests. */
    private final ArrayList<DashMediaPeriod> periods = new ArrayList<>();

    /**
     * Creates a source for a parsed manifest.
     *
     * @param manifest the manifest
     * @param chunkSourceFactory creates the chunk sources of the periods
     * @param segmentsRetryCounter retry policy of segment loads
     * @param staleRetryCounter retry policy of stale live manifest reloads
     * @param eventHandler handler for the listener, or null
     * @param eventListener listener of source events, or null
     */
    public DashMediaSource(DashManifest manifest, DashChunkSource.Factory chunkSourceFactory,
            RetryCounter segmentsRetryCounter, RetryCounter staleRetryCounter, @Nullable Handler eventHandler,
            @Nullable MediaSourceEventListener eventListener) {
        this(manifest, null, new Factory(chunkSourceFactory, null, true, 0)
                .setSegmentsRetryCounter(segmentsRetryCounter)
                .setStaleRetryCounter(staleRetryCounter));
        if (eventHandler != null && eventListener != null) {
            addEventListener(eventHandler, eventListener);
        }
    }

    private DashMediaSource(@Nullable DashManifest manifest, @Nullable Uri manifestUri, Factory factory) {
        this.manifest = manifest;
        this.manifestUri = manifestUri;
        this.sideloadedManifest = manifest != null;
        this.chunkSourceFactory = factory.chunkSourceFactory;
        this.manifestDataSourceFactory = factory.manifestDataSourceFactory;
        this.manifestParser = factory.manifestParser;
        this.alignOnSegments = factory.alignOnSegments;
        this.utcTimingTimeoutSec = factory.utcTimingTimeoutSec;
        this.manifestRetryCounter = factory.manifestRetryCounter;
        this.segmentsRetryCounter = factory.segmentsRetryCounter;
        this.staleRetryCounter = factory.staleRetryCounter;
        this.sourceErrorListener = factory.sourceErrorListener;
        this.customUtcTimingElement = factory.customUtcTimingElement;
        this.customUtcTimingTimeoutMs = factory.customUtcTimingTimeoutMs;
        this.clipPeriods = factory.clipPeriods;
        this.groupTrickPlayAdaptations = factory.groupTrickPlayAdaptations;
        this.enableWorkaroundEveryVideoFrameIsSyncFrame = factory.enableWorkaroundEveryVideoFrameIsSyncFrame;
        this.windowStartPositionOverrideMs = factory.windowStartPositionOverrideMs;
        this.livePresentationDelayMs = factory.livePresentationDelayMs;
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
        int periodIndex = ((Integer) id.periodUid) - firstPeriodId;
        DashMediaPeriod.ChunkSourceParams params = new DashMediaPeriod.ChunkSourceParams(chunkSourceFactory,
                this::maybeThrowSourceInfoRefreshError, hasElapsedRealtimeOffset ? elapsedRealtimeOffsetMs : 0,
                alignOnSegments, enableWorkaroundEveryVideoFrameIsSyncFrame, mediaTransferListener,
                segmentsRetryCounter, sourceErrorListener);
        DashMediaPeriod period = new DashMediaPeriod(firstPeriodId + periodIndex, manifest, periodIndex,
                groupTrickPlayAdaptations, createEventDispatcher(id), params);
        periods.add(period);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        periods.remove(mediaPeriod);
        ((DashMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
        loadGeneration++;
        if (manifestLoadThread != null) {
            manifestLoadThread.interrupt();
            manifestLoadThread = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        manifest = sideloadedManifest ? manifest : null;
        manifestLoadAttempts = 0;
        firstPeriodId = 0;
        hasElapsedRealtimeOffset = false;
        utcTimingResolved = false;
    }

    /**
     * Returns the live edge as a position in the last period, in microseconds, or C.TIME_UNSET
     * for a static manifest. When asked to update, a stale dynamic manifest is reloaded.
     */
    @Override
    public long getLiveEdge(boolean updateIfNecessary) {
        DashManifest current = manifest;
        if (current == null || !current.dynamic || current.availabilityStartTimeMs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (updateIfNecessary && !sideloadedManifest && handler != null && current.minUpdatePeriodMs != C.TIME_UNSET
                && SystemClock.elapsedRealtime() - manifestLoadEndTimestampMs > minUpdatePeriodMs(current)) {
            handler.post(this::startLoadingManifest);
        }
        int lastPeriodIndex = current.getPeriodCount() - 1;
        return getNowUnixTimeUs() - C.msToUs(current.availabilityStartTimeMs
                + current.getPeriod(lastPeriodIndex).startMs);
    }

    // Manifest loading.

    private void startLoadingManifest() {
        if (manifestLoadThread != null || manifestDataSourceFactory == null || manifestParser == null
                || manifestUri == null) {
            return;
        }
        final Uri uri = manifestUri;
        final int generation = loadGeneration;
        Thread thread = newManifestLoadThread(manifestDataSourceFactory.createDataSource(), uri, manifestParser::parse,
                handler, manifestLoadAttempts + 1, manifestRetryCounter.maxAttempts, () -> generation == loadGeneration,
                load -> onManifestLoadFinished(uri, load.result, load.error), "DashMediaSource:Manifest");
        manifestLoadThread = thread;
        thread.start();
    }

    private void onManifestLoadFinished(Uri uri, @Nullable DashManifest loaded, @Nullable IOException error) {
        manifestLoadThread = null;
        manifestLoadEndTimestampMs = SystemClock.elapsedRealtime();
        if (error != null) {
            onManifestLoadError(uri, error);
            return;
        }
        manifestLoadAttempts = 0;
        if (manifest != null && loaded.publishTimeMs != C.TIME_UNSET && manifest.publishTimeMs != C.TIME_UNSET
                && loaded.publishTimeMs < manifest.publishTimeMs) {
            // An older manifest than the current one: keep the current one and reload later.
            scheduleManifestRefresh(manifest);
            return;
        }
        if (manifest != null) {
            firstPeriodId += countRemovedPeriods(manifest, loaded);
        }
        manifest = loaded;
        if (loaded.location != null) {
            manifestUri = loaded.location;
        }
        if (loaded.dynamic && !utcTimingResolved) {
            resolveUtcTiming(loaded);
            return;
        }
        processManifest();
    }

    // Clock synchronization.

    /**
     * Learns the server's clock from the UTC timing element (the custom one, else the
     * manifest's) before the live timeline is built: a direct value, or a date loaded from the
     * element's URL. Without a usable element, or when loading fails or takes longer than the
     * timeout, the device's clock is used.
     */
    private void resolveUtcTiming(DashManifest current) {
        utcTimingResolved = true;
        UtcTimingElement element = customUtcTimingElement != null ? customUtcTimingElement : current.utcTiming;
        if (element == null || element.schemeIdUri == null || element.value == null) {
            processManifest();
            return;
        }
        String scheme = element.schemeIdUri;
        if ("urn:mpeg:dash:utc:direct:2014".equals(scheme) || "urn:mpeg:dash:utc:direct:2012".equals(scheme)) {
            try {
                setServerTimeMs(Util.parseXsDateTime(element.value), manifestLoadEndTimestampMs);
            } catch (ParserException e) {
                // The device's clock is used.
            }
            processManifest();
        } else if (manifestDataSourceFactory != null && handler != null
                && ("urn:mpeg:dash:utc:http-iso:2014".equals(scheme)
                || "urn:mpeg:dash:utc:http-iso:2012".equals(scheme)
                || "urn:mpeg:dash:utc:http-xsdate:2014".equals(scheme)
                || "urn:mpeg:dash:utc:http-xsdate:2012".equals(scheme))) {
            loadServerTime(Uri.parse(element.value));
        } else {
            processManifest();
        }
    }

    private void loadServerTime(final Uri uri) {
        final DataSource dataSource = manifestDataSourceFactory.createDataSource();
        final DataSpec dataSpec = new DataSpec(uri);
        final Handler callbackHandler = handler;
        final int generation = loadGeneration;
        final boolean[] finished = new boolean[1];
        final MediaSourceEventListener.EventDispatcher dispatcher = createEventDispatcher(null);
        final long loadStartMs = dispatchManifestLoadStarted(dispatcher, dataSpec, C.DATA_TYPE_TIME_SYNCHRONIZATION,
                1, 1);
        long timeoutMs = customUtcTimingElement != null && customUtcTimingTimeoutMs > 0 ? customUtcTimingTimeoutMs
                : utcTimingTimeoutSec > 0 ? utcTimingTimeoutSec * 1000 : 0;
        if (timeoutMs > 0) {
            callbackHandler.postDelayed(() -> {
                if (generation == loadGeneration && !finished[0]) {
                    finished[0] = true;
                    processManifest();
                }
            }, timeoutMs);
        }
        newManifestLoadThread(dataSource, dataSpec, DashMediaSource::parseServerTime, callbackHandler, load -> {
            if (generation != loadGeneration) {
                return;
            }
            dispatchManifestLoadEnded(dispatcher, load, C.DATA_TYPE_TIME_SYNCHRONIZATION, loadStartMs,
                    load.endTimeMs, 1, 1);
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            if (load.result != null) {
                // The server answered half way through the request, on average.
                setServerTimeMs(load.result, loadStartMs + (load.endTimeMs - loadStartMs) / 2);
            }
            processManifest();
        }, "DashMediaSource:UtcTiming").start();
    }

    /** The server time, in milliseconds, of the date a UTC timing URL answers with. */
    private static Long parseServerTime(Uri uri, java.io.InputStream inputStream) throws IOException {
        java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(inputStream, java.nio.charset.Charset.forName("UTF-8")));
        String line = reader.readLine();
        if (line == null) {
            throw new ParserException("Empty UTC timing response");
        }
        return Util.parseXsDateTime(line.trim());
    }

    private void setServerTimeMs(long serverTimeMs, long atElapsedRealtimeMs) {
        elapsedRealtimeOffsetMs = serverTimeMs - atElapsedRealtimeMs;
        hasElapsedRealtimeOffset = true;
    }

    private void onManifestLoadError(Uri uri, IOException error) {
        manifestLoadAttempts++;
        if (sourceErrorListener != null) {
            SourceErrorListener.SourceData fallback =
                    sourceErrorListener.onError(uri.toString(), error, manifestRetryCounter);
            if (fallback != null && fallback.url != null) {
                manifestUri = Uri.parse(fallback.url);
                manifestLoadAttempts = 0;
                startLoadingManifest();
                return;
            }
        }
        int maxAttempts = manifest != null && manifest.dynamic ? staleRetryCounter.maxAttempts
                : manifestRetryCounter.maxAttempts;
        retryManifestLoad(handler, this::startLoadingManifest, manifestLoadAttempts, maxAttempts, error);
    }

    /** Counts the periods at the start of the old manifest that the new one no longer has. */
    private static int countRemovedPeriods(DashManifest oldManifest, DashManifest newManifest) {
        long newFirstPeriodStartMs = newManifest.getPeriod(0).startMs;
        int removed = 0;
        while (removed < oldManifest.getPeriodCount()
                && oldManifest.getPeriod(removed).startMs < newFirstPeriodStartMs) {
            removed++;
        }
        return removed;
    }

    private static long minUpdatePeriodMs(DashManifest manifest) {
        return manifest.minUpdatePeriodMs == 0 ? DEFAULT_MIN_UPDATE_PERIOD_MS : manifest.minUpdatePeriodMs;
    }

    private void scheduleManifestRefresh(DashManifest manifest) {
        if (!sideloadedManifest && handler != null && manifest.dynamic && manifest.minUpdatePeriodMs != C.TIME_UNSET) {
            handler.postDelayed(this::startLoadingManifest, minUpdatePeriodMs(manifest));
        }
    }

    /** Now on the server's clock when it is known, else on the device's. */
    private long getNowUnixTimeUs() {
        return C.msToUs(hasElapsedRealtimeOffset ? elapsedRealtimeOffsetMs + SystemClock.elapsedRealtime()
                : System.currentTimeMillis());
    }

    // Timeline.

    private void processManifest() {
        DashManifest current = manifest;
        for (DashMediaPeriod period : periods) {
            int index = period.id - firstPeriodId;
            if (index >= 0 && index < current.getPeriodCount()) {
                period.updateManifest(current, index);
            }
        }
        int lastPeriodIndex = current.getPeriodCount() - 1;
        long firstPeriodStartMs = current.getPeriod(0).startMs;
        long lastPeriodStartMs = current.getPeriod(lastPeriodIndex).startMs;

        long currentStartTimeUs = 0;
        long lastPeriodDurationUs = current.getPeriodDurationUs(lastPeriodIndex);
        long currentEndTimeUs = lastPeriodDurationUs;
        boolean dynamic = current.dynamic && current.availabilityStartTimeMs != C.TIME_UNSET;
        if (dynamic) {
            // The live edge here comes from the clock alone; ExoPlayer also bounds the window's
            // start and end by the segments that the periods' segment indexes make available.
            long liveEdgeInLastPeriodUs = getNowUnixTimeUs()
                    - C.msToUs(current.availabilityStartTimeMs + lastPeriodStartMs);
            currentEndTimeUs = currentEndTimeUs == C.TIME_UNSET ? liveEdgeInLastPeriodUs
                    : Math.min(currentEndTimeUs, liveEdgeInLastPeriodUs);
            // This stub applies timeShiftBufferDepth only when the manifest has a single period,
            // so a multi-period live window always starts at the first period's start; ExoPlayer
            // walks back through earlier periods' durations to place the window start.
            if (current.timeShiftBufferDepthMs != C.TIME_UNSET && lastPeriodIndex == 0) {
                currentStartTimeUs = Math.max(0, currentEndTimeUs - C.msToUs(current.timeShiftBufferDepthMs));
            }
            currentEndTimeUs = Math.max(currentEndTimeUs, currentStartTimeUs);
        }
        long windowDurationUs = currentEndTimeUs == C.TIME_UNSET ? C.TIME_UNSET
                : C.msToUs(lastPeriodStartMs - firstPeriodStartMs) + currentEndTimeUs - currentStartTimeUs;

        long windowDefaultStartPositionUs = 0;
        if (dynamic && windowDurationUs != C.TIME_UNSET) {
            long presentationDelayMs = livePresentationDelayMs >= 0 ? livePresentationDelayMs
                    : current.suggestedPresentationDelayMs != C.TIME_UNSET ? current.suggestedPresentationDelayMs
                    : DEFAULT_LIVE_PRESENTATION_DELAY_MS;
            windowDefaultStartPositionUs = Math.max(0, windowDurationUs - C.msToUs(presentationDelayMs));
        }
        if (windowStartPositionOverrideMs != C.TIME_UNSET && windowDurationUs != C.TIME_UNSET) {
            windowDefaultStartPositionUs = resolveStartPositionOverrideUs(windowStartPositionOverrideMs,
                    windowDurationUs);
        }
        long windowStartTimeMs = dynamic
                ? current.availabilityStartTimeMs + firstPeriodStartMs + C.usToMs(currentStartTimeUs) : C.TIME_UNSET;
        boolean windowIsDynamic = current.dynamic
                && (current.minUpdatePeriodMs != C.TIME_UNSET || current.durationMs == C.TIME_UNSET);

        refreshSourceInfo(new DashTimeline(current.availabilityStartTimeMs, windowStartTimeMs, firstPeriodId,
                currentStartTimeUs, windowDurationUs, windowDefaultStartPositionUs, windowIsDynamic, current));
        scheduleManifestRefresh(current);
    }

    /** The timeline of a DASH manifest: one window over all its periods. */
    private static final class DashTimeline extends Timeline {

        private final long presentationStartTimeMs;
        private final long windowStartTimeMs;
        private final int firstPeriodId;
        private final long offsetInFirstPeriodUs;
        private final long windowDurationUs;
        private final long windowDefaultStartPositionUs;
        private final boolean windowIsDynamic;
        private final DashManifest manifest;

        DashTimeline(long presentationStartTimeMs, long windowStartTimeMs, int firstPeriodId,
                long offsetInFirstPeriodUs, long windowDurationUs, long windowDefaultStartPositionUs,
                boolean windowIsDynamic, DashManifest manifest) {
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.firstPeriodId = firstPeriodId;
            this.offsetInFirstPeriodUs = offsetInFirstPeriodUs;
            this.windowDurationUs = windowDurationUs;
            this.windowDefaultStartPositionUs = windowDefaultStartPositionUs;
            this.windowIsDynamic = windowIsDynamic;
            this.manifest = manifest;
        }

        @Override
        public int getWindowCount() {
            return 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, boolean setTag, long defaultPositionProjectionUs) {
            if (windowIndex != 0) {
                throw new IndexOutOfBoundsException();
            }
            long defaultPositionUs = windowDefaultStartPositionUs;
            // This stub only adds the projection; ExoPlayer also moves a projected live default
            // position back to the start of the segment containing it in a video representation's
            // index.
            if (windowIsDynamic && defaultPositionProjectionUs > 0) {
                defaultPositionUs += defaultPositionProjectionUs;
                if (windowDurationUs != C.TIME_UNSET && defaultPositionUs > windowDurationUs) {
                    defaultPositionUs = C.TIME_UNSET;
                }
            }
            return window.set(null, manifest, presentationStartTimeMs, windowStartTimeMs, true, windowIsDynamic,
                    defaultPositionUs, windowDurationUs, 0, getPeriodCount() - 1, offsetInFirstPeriodUs);
        }

        @Override
        public int getPeriodCount() {
            return manifest.getPeriodCount();
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            com.google.android.exoplayer2.source.dash.manifest.Period manifestPeriod = manifest.getPeriod(periodIndex);
            Object id = setIds ? manifestPeriod.id : null;
            Object uid = setIds ? (firstPeriodId + periodIndex) : null;
            long positionInWindowUs = C.msToUs(manifestPeriod.startMs - manifest.getPeriod(0).startMs)
                    - offsetInFirstPeriodUs;
            return period.set(id, uid, 0, manifest.getPeriodDurationUs(periodIndex), positionInWindowUs);
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
            if (!(uid instanceof Integer)) {
                return C.INDEX_UNSET;
            }
            int periodIndex = (Integer) uid - firstPeriodId;
            return periodIndex < 0 || periodIndex >= getPeriodCount() ? C.INDEX_UNSET : periodIndex;
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            // This stub does no bounds check, so any index yields a uid; ExoPlayer checks the
            // index against the period count and throws when it is out of range.
            return firstPeriodId + periodIndex;
        }
    }
}
