// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An HLS media source: loads the master playlist and the first variant's media playlist,
 * publishes a timeline from them and reloads live playlists.
 */
public final class HlsMediaSource extends BaseMediaSource {

    /** Builds HLS media sources. */
    public static final class Factory {

        private final HlsDataSourceFactory hlsDataSourceFactory;
        private HlsExtractorFactory extractorFactory = HlsExtractorFactory.DEFAULT;
        private RetryCounter manifestRetryCounter = RetryCounter.DEFAULT_VOD;
        private RetryCounter segmentsRetryCounter = RetryCounter.DEFAULT_VOD;
        private int liveTailSegmentIndex = 3;
        private long liveEdgeLatencyMs = C.TIME_UNSET;
        private float playlistUpdateTargetDurationCoefficient = 1f;
        private boolean forcePlaylistUpdateTargetDuration;
        private long windowStartPositionOverrideMs = C.TIME_UNSET;

        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            this.hlsDataSourceFactory = hlsDataSourceFactory;
        }

        public Factory setExtractorFactory(HlsExtractorFactory extractorFactory) {
            this.extractorFactory = extractorFactory;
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

        /** Live playback starts this many segments before the end of the playlist. */
        public Factory setLiveTailSegmentIndex(int liveTailSegmentIndex) {
            this.liveTailSegmentIndex = liveTailSegmentIndex;
            return this;
        }

        /** Distance from the live edge at which live playback starts, or C.TIME_UNSET. */
        public Factory setLiveEdgeLatency(long liveEdgeLatencyMs) {
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        /**
         * Live playlists are reloaded after {@code coefficient} target durations; when forced, this
         * holds even when the playlist changed since the last load.
         */
        public Factory setPlaylistUpdateTargetDurationCoefficient(float coefficient, boolean force) {
            this.playlistUpdateTargetDurationCoefficient = coefficient;
            this.forcePlaylistUpdateTargetDuration = force;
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

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, this);
        }
    }

    private final Uri playlistUri;
    private final HlsDataSourceFactory dataSourceFactory;
    private final HlsExtractorFactory extractorFactory;
    private final RetryCounter manifestRetryCounter;
    private final RetryCounter segmentsRetryCounter;
    private final int liveTailSegmentIndex;
    private final long liveEdgeLatencyMs;
    private final float playlistUpdateTargetDurationCoefficient;
    private final boolean forcePlaylistUpdateTargetDuration;
    private final long windowStartPositionOverrideMs;

    @Nullable
    private Handler handler;
    @Nullable
    private HlsMasterPlaylist masterPlaylist;
    @Nullable
    private HlsMediaPlaylist mediaPlaylist;
    /** The URL of {@link #mediaPlaylist}. */
    @Nullable
    private Uri mediaPlaylistUri;
    @Nullable
    private TransferListener mediaTransferListener;
    private boolean loading;
    private int loadAttempts;
    private int loadGeneration;

    private HlsMediaSource(Uri playlistUri, Factory factory) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = factory.hlsDataSourceFactory;
        // The extractor factory is kept here but never passed to the periods, so it has no effect;
        // in ExoPlayer it chooses the extractor of every media segment.
        this.extractorFactory = factory.extractorFactory;
        this.manifestRetryCounter = factory.manifestRetryCounter;
        this.segmentsRetryCounter = factory.segmentsRetryCounter;
        this.liveTailSegmentIndex = factory.liveTailSegmentIndex;
        this.liveEdgeLatencyMs = factory.liveEdgeLatencyMs;
        this.playlistUpdateTargetDurationCoefficient = factory.playlistUpdateTargetDurationCoefficient;
        this.forcePlaylistUpdateTargetDuration = factory.forcePlaylistUpdateTargetDuration;
        this.windowStartPositionOverrideMs = factory.windowStartPositionOverrideMs;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        this.mediaTransferListener = mediaTransferListener;
        handler = createHandler();
        startLoading();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Each period gets a fresh map holding at most the first variant's playlist as loaded so
        // far, so later reloads by this source do not reach it; in ExoPlayer the source and its
        // periods share one playlist tracker.
        Map<Uri, HlsMediaPlaylist> knownPlaylists = new HashMap<>();
        if (mediaPlaylist != null && mediaPlaylistUri != null) {
            knownPlaylists.put(mediaPlaylistUri, mediaPlaylist);
        }
        return new HlsMediaPeriod(masterPlaylist, playlistUri, knownPlaylists, dataSourceFactory,
                mediaTransferListener, segmentsRetryCounter, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((HlsMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
        loadGeneration++;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        masterPlaylist = null;
        mediaPlaylist = null;
        loading = false;
        loadAttempts = 0;
    }

    /** The live edge as a position in the period in microseconds, or C.TIME_UNSET for VOD. */
    @Override
    public long getLiveEdge(boolean updateIfNecessary) {
        HlsMediaPlaylist playlist = mediaPlaylist;
        if (playlist == null || playlist.hasEndTag) {
            return C.TIME_UNSET;
        }
        if (updateIfNecessary && handler != null && !loading) {
            handler.post(this::startLoading);
        }
        return playlist.durationUs;
    }

    private void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        final Handler callbackHandler = handler;
        final int generation = loadGeneration;
        final HlsMasterPlaylist knownMaster = masterPlaylist;
        final MediaSourceEventListener.EventDispatcher dispatcher = createEventDispatcher(null);
        final int attempt = loadAttempts + 1;
        // Every load runs on a new thread that release cannot stop, and a stale result is only
        // dropped by the generation check; ExoPlayer loads playlists with a Loader that release
        // cancels.
        Thread thread = new Thread(() -> {
            HlsMasterPlaylist master = knownMaster;
            HlsMediaPlaylist media = null;
            IOException error = null;
            try {
                if (master == null) {
                    HlsPlaylist playlist = loadPlaylist(playlistUri, dispatcher, attempt);
                    if (playlist instanceof HlsMediaPlaylist) {
                        media = (HlsMediaPlaylist) playlist;
                        master = createSingleVariantMasterPlaylist(playlistUri.toString());
                    } else {
                        master = (HlsMasterPlaylist) playlist;
                    }
                }
                if (media == null) {
                    Uri mediaUri = master.variants.isEmpty() ? playlistUri : master.variants.get(0).url;
                    HlsPlaylist playlist = loadPlaylist(mediaUri, dispatcher, attempt);
                    if (!(playlist instanceof HlsMediaPlaylist)) {
                        throw new IOException("Variant is not a media playlist: " + mediaUri);
                    }
                    media = (HlsMediaPlaylist) playlist;
                }
            } catch (IOException e) {
                error = e;
            }
            final HlsMasterPlaylist resultMaster = master;
            final HlsMediaPlaylist resultMedia = media;
            final IOException failure = error;
            callbackHandler.post(() -> {
                if (generation == loadGeneration) {
                    onLoadFinished(resultMaster, resultMedia, failure);
                }
            });
        }, "HlsMediaSource:Playlist");
        thread.start();
    }

    /** Loads and parses one playlist; the load is reported to the source's listeners. */
    private HlsPlaylist loadPlaylist(Uri uri, MediaSourceEventListener.EventDispatcher dispatcher, int attempt)
            throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST);
        DataSpec dataSpec = new DataSpec(uri);
        int maxAttempts = manifestRetryCounter.maxAttempts;
        long loadStartMs = dispatchManifestLoadStarted(dispatcher, dataSpec, C.DATA_TYPE_MANIFEST, attempt,
                maxAttempts);
        ManifestLoad<HlsPlaylist> load = readManifest(dataSource, dataSpec, new HlsPlaylistParser()::parse);
        dispatchManifestLoadEnded(dispatcher, load, C.DATA_TYPE_MANIFEST, loadStartMs, load.endTimeMs, attempt,
                maxAttempts);
        if (load.error != null) {
            throw load.error;
        }
        return load.result;
    }

    /**
     * Has no variants, so the source URL itself is loaded as the media playlist; ExoPlayer's
     * createSingleVariantMasterPlaylist holds one variant with that URL.
     */
    private static HlsMasterPlaylist createSingleVariantMasterPlaylist(String uri) {
        return new HlsMasterPlaylist(uri, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    private void onLoadFinished(@Nullable HlsMasterPlaylist master, @Nullable HlsMediaPlaylist media,
            @Nullable IOException error) {
        loading = false;
        if (error != null) {
            retryManifestLoad(handler, this::startLoading, ++loadAttempts, manifestRetryCounter.maxAttempts, error);
            return;
        }
        loadAttempts = 0;
        boolean changed = mediaPlaylist == null || media.segments.size() != mediaPlaylist.segments.size()
                || media.mediaSequence != mediaPlaylist.mediaSequence;
        masterPlaylist = master;
        mediaPlaylist = media;
        mediaPlaylistUri = master.variants.isEmpty() ? playlistUri : master.variants.get(0).url;
        refreshSourceInfo(buildTimeline(master, media));
        if (!media.hasEndTag && handler != null) {
            long targetDurationMs = media.targetDurationUs == C.TIME_UNSET ? 5000 : media.targetDurationUs / 1000;
            // With the default coefficient 1 an unchanged playlist is reloaded after a full target
            // duration, whereas ExoPlayer's tracker waits half a target duration when the playlist
            // did not change.
            float coefficient = changed || forcePlaylistUpdateTargetDuration
                    ? 1f : playlistUpdateTargetDurationCoefficient;
            handler.postDelayed(this::startLoading, (long) (targetDurationMs * coefficient));
        }
    }

    private SinglePeriodTimeline buildTimeline(HlsMasterPlaylist master, HlsMediaPlaylist media) {
        HlsManifest manifest = new HlsManifest(master, media);
        long durationUs = media.durationUs;
        if (media.hasEndTag) {
            long defaultPositionUs = windowStartPositionOverrideMs == C.TIME_UNSET ? 0
                    : resolveStartPositionOverrideUs(windowStartPositionOverrideMs, durationUs);
            return new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, durationUs, durationUs, 0, defaultPositionUs,
                    true, false, manifest, null);
        }
        long defaultPositionUs;
        if (windowStartPositionOverrideMs != C.TIME_UNSET) {
            defaultPositionUs = resolveStartPositionOverrideUs(windowStartPositionOverrideMs, durationUs);
        } else if (liveEdgeLatencyMs != C.TIME_UNSET && liveEdgeLatencyMs >= 0) {
            defaultPositionUs = Math.max(0, durationUs - C.msToUs(liveEdgeLatencyMs));
        } else {
            // Start the given number of segments before the end of the playlist.
            int index = Math.max(0, media.segments.size() - Math.max(liveTailSegmentIndex, 0));
            defaultPositionUs = index < media.segments.size() ? media.segments.get(index).relativeStartTimeUs : 0;
        }
        long windowStartTimeMs = media.startTimeMs;
        // The live window always sits at period position 0 here; in ExoPlayer it sits at the
        // playlist's start offset from the first loaded playlist, so it moves forward in the
        // period as segments drop off.
        return new SinglePeriodTimeline(windowStartTimeMs, windowStartTimeMs, C.TIME_UNSET, durationUs, 0,
                defaultPositionUs, true, true, manifest, null);
    }
}
