/*
 * Turns a DASH manifest URL into a Download plan. The constructor reads the URL, id, folder, DRM
 * and network settings from a Bundle. start stores the context, data source factory and callback,
 * then asks a ManifestLoader to fetch the URL. The loader calls parseManifest on its handler
 * thread, which parses the manifest and exposes the first period's track groups through a
 * DashMediaSource. RendererUtils then chooses tracks, and one TrackDownload is built per chosen
 * video quality, audio track and text track before the manifest chunk is added. start must run
 * first, because parseManifest reads the fields that start sets.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.BranovexDashManifestParser;
import com.branovex.android.player.PlaybackEngine;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.TrackCatalog;
import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.io.File;
import java.io.IOException;

class DashDownloader extends DownloadRequest implements ManifestLoader.ManifestCallback {

    /**
     * Passed negated to RendererUtils.selectTracks as trickPlayStreams, and copied into each video
     * TrackDownload's live flag.
     */
    private final boolean ignoreTrackSelection;
    private final String downloadId;
    private final String downloadFolder;
    private final Looper looper;
    private String url;
    private ManifestLoader loader;
    private HeaderDataSourceFactory dataSourceFactory;
    private DownloadCallback callback;
    /**
     * Set to 0 in the constructor, so track groups come from the manifest's first period.
     */
    private int periodIndex;
    private Context context;
    /**
     * Byte offset reached in the manifest stream after parsing; parseManifest sets it before
     * resolveOutputs builds the manifest chunk from it.
     */
    private long streamPosition;
    private DrmConfiguration drmConfig;
    private NetworkConfiguration networkConfig;
    private final boolean mergeVideoTracks;
    private final int trackType;
    private final Point maxVideoSize;

    /**
     * Passes a null looper, so the ManifestLoader made in start runs on a HandlerThread of its
     * own.
     */
    DashDownloader(Bundle bundle, boolean ignoreTrackSelection, int trackType, Point maxVideoSize) {
        this(bundle, ignoreTrackSelection, trackType, maxVideoSize, null);
    }

    DashDownloader(Bundle bundle, boolean ignoreTrackSelection, int trackType, Point maxVideoSize, Looper looper) {
        super(bundle);
        url = bundle.getString("INTENT_URL");
        downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        downloadFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");
        drmConfig = bundle.getParcelable("INTENT_DRM_CONFIGURATION");
        mergeVideoTracks = bundle.getBoolean("INTENT_MERGE_VIDEO_TRACKS", PlayerSDK.defaultMergeVideoTracks);
        networkConfig = bundle.getParcelable("INTENT_NETWORK_CONFIGURATION");
        // Without network settings in the Bundle, PlayerSDK.deviceInfo is used; createTrackGroups
        // reads its segment retry configuration from this object.
        if (networkConfig == null) {
            networkConfig = PlayerSDK.deviceInfo;
        }
        this.ignoreTrackSelection = ignoreTrackSelection;
        this.trackType = trackType;
        this.maxVideoSize = maxVideoSize;
        this.looper = looper;
        periodIndex = 0;
    }

    /**
     * Creates the chunk that stores the manifest itself.
     */
    private DownloadChunk createTask() {
        // Reads streamPosition, so it must be called after parseManifest has stored the stream
        // position.
        return DownloadChunk.fromUrl(url, 3, 4, streamPosition);
    }

    /**
     * The already parsed manifest is handed straight to the DashMediaSource. The source is
     * prepared, a period for the given index is created at position 0 with a fresh allocator, and
     * that period's track groups are returned.
     */
    private TrackGroupArray createTrackGroups(DashManifest manifest, int periodIndex, DefaultDashChunkSource.Factory chunkSourceFactory) {
        DashMediaSource mediaSource = new DashMediaSource.Factory(chunkSourceFactory, null, true, 0L)
                .setSegmentsRetryCounter(networkConfig.segmentsRetryConfiguration.createRetryCounter())
                .setStaleRetryCounter(RetryCounter.DEFAULT_LIVE)
                .createMediaSource(manifest);
        // Preparation has to come before createPeriod, as ExoPlayer media sources require.
        mediaSource.prepareSource(new SourceInfoListener(this), null);

        MediaPeriod mediaPeriod = mediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex), new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 0L);
        return mediaPeriod.getTrackGroups();
    }

    /**
     * Builds the single manifest chunk, numbers it with the download's next sequence value and
     * places its file under the local base folder. The chunk whose media type is 3 also becomes
     * the download's local path. ManifestLoader later appends plugin chunks with addChunks,
     * continuing the same sequence.
     */
    private void resolveOutputs(Download download) throws IOException, InterruptedException {
        final DownloadChunk[] tasks = new DownloadChunk[]{createTask()};
        for (DownloadChunk task : tasks) {
            task.chunkIndex = download.nextSequence();
            task.filePath = DownloadChunk.getFile(task, download.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            if (task.mediaType == 3) {
                download.setLocalPath(task.filePath);
            }
        }
        download.setChunks(tasks);
    }

    /**
     * Runs on the ManifestLoader's handler thread; dataSourceFactory and context must already have
     * been set by start.
     */
    @Override
    public Download parseManifest(String url, CountingDataSourceInputStream stream) throws IOException, InterruptedException {
        BranovexDashManifestParser parser = new BranovexDashManifestParser(PlayerSDK.flagV2, mergeVideoTracks);

        DashManifest manifest = parser.parse(Uri.parse(url), stream);
        // Recorded right after parsing, so that createTask can pass this offset to the manifest
        // chunk.
        streamPosition = stream.getPosition();
        final Download download = new Download(downloadId, url, new File(downloadFolder), mergeVideoTracks);
        // The factory's request headers and query parameters are stored on the download alongside
        // the DRM settings.
        download.setRequestHeadersMap(dataSourceFactory.getRequestProperties());
        download.setQueryParamsMap(dataSourceFactory.getQueryParams());
        download.setContentInfo(drmConfig);
        // Content type 0 here matches the 0 passed to findRendererCapabilities below.
        download.setContentType(0);
        DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
        TrackGroupArray trackGroups = createTrackGroups(manifest, periodIndex, chunkSourceFactory);
        RendererCapabilities[] rendererCapabilities = RendererUtils.findRendererCapabilities(context, 0, drmConfig);
        // When no player plugin supports this content and DRM setup, no tracks are chosen and the
        // download holds only the manifest chunk plus any plugin chunks.
        if (rendererCapabilities != null) {
            PlaybackEngine.SelectionState selectionState = RendererUtils.selectTracks(context, rendererCapabilities, trackGroups,
                    trackType, maxVideoSize, !ignoreTrackSelection);
            // A null selection, as after an ExoPlaybackException in selectTracks, also leaves
            // every track list unset.
            if (selectionState != null) {
                if (selectionState.videoSelection != null) {
                    // One TrackDownload is made per quality in the video selection: three
                    // qualities give three entries, each sharing the same manifest.
                    TrackDownload[] videoTrackDownloads = new TrackDownload[selectionState.videoSelection.getQualities().size()];
                    for (int i = 0; i < videoTrackDownloads.length; i++) {
                        VideoQuality quality = selectionState.videoSelection.getQualities().get(i);
                        TrackDownload videoTrackDownload = new TrackDownload(selectionState.videoSelection, quality, 0);
                        videoTrackDownload.dashManifest = manifest;
                        videoTrackDownload.live = ignoreTrackSelection;
                        // When seek over the manifest duration returns false, the size is
                        // estimated from the duration and the quality's bitrate instead.
                        if (!videoTrackDownload.seek(dataSourceFactory, manifest.durationMs)) {
                            videoTrackDownload.setEstimatedBytes(manifest.durationMs, quality.getBitrate());
                        }
                        videoTrackDownloads[i] = videoTrackDownload;
                    }
                    download.setVideoTracksList(selectionState.videoSelection.getQualities());
                    download.setVideoDownloadTracks(videoTrackDownloads);
                }
                // Audio and text tracks are taken from the catalog whether or not a video
                // selection exists.
                TrackCatalog trackCatalog = selectionState.tracks;
                TrackDownload[] audioTrackDownloads = new TrackDownload[trackCatalog.getAudioTracks().size()];
                for (int i = 0; i < audioTrackDownloads.length; i++) {
                    AudioTrack track = trackCatalog.getAudioTracks().get(i);
                    TrackDownload audioTrackDownload = new TrackDownload(track, 0);
                    audioTrackDownload.dashManifest = manifest;
                    if (!audioTrackDownload.seek(dataSourceFactory, manifest.durationMs)) {
                        audioTrackDownload.setEstimatedBytes(manifest.durationMs, track.getBitrate());
                    }
                    audioTrackDownloads[i] = audioTrackDownload;
                }
                download.setAudioTracks(trackCatalog.getAudioTracks());
                download.setAudioDownloadTracks(audioTrackDownloads);
                TrackDownload[] textTrackDownloads = new TrackDownload[trackCatalog.getTextTracks().size()];
                for (int i = 0; i < textTrackDownloads.length; i++) {
                    SubtitleTrack track = trackCatalog.getTextTracks().get(i);
                    TrackDownload textTrackDownload = new TrackDownload(track, 0);
                    textTrackDownload.dashManifest = manifest;
                    // Only text tracks whose isValid() is false get the seek or an estimate, and
                    // for those the fallback bitrate is 1000.
                    if (!track.isValid()) {
                        if (!textTrackDownload.seek(dataSourceFactory, manifest.durationMs)) {
                            textTrackDownload.setEstimatedBytes(manifest.durationMs, 1000L);
                        }
                    }
                    textTrackDownloads[i] = textTrackDownload;
                }
                download.setTextTracksList(trackCatalog.getTextTracks());
                download.setTextDownloadTracksArray(textTrackDownloads);
            }
        }
        // Runs last, after streamPosition has been recorded, because the manifest chunk is built
        // from it.
        resolveOutputs(download);
        return download;
    }

    /**
     * The fields are assigned before requestLoad posts the load message, so parseManifest on the
     * loader thread sees them.
     */
    @Override
    void start(Context context, HeaderDataSourceFactory dataSourceFactory, DownloadCallback callback) {
        applyParams(dataSourceFactory);
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.callback = callback;
        loader = new ManifestLoader(context, dataSourceFactory, this, this.extras, looper);
        loader.requestLoad(url);
    }

    /**
     * Called on the main thread through NotifyReadyRunnable. Subtitles are added to the download
     * before the callback hears of it; with no callback, nothing happens.
     */
    @Override
    public void onManifestLoaded(Download download) {
        if (callback != null) {
            addSubtitles(download);
            callback.onSuccess(download);
        }
    }

    /**
     * Reached on the main thread through NotifyErrorRunnable; the error passes to the callback
     * unchanged.
     */
    @Override
    public void onError(Exception error) {
        if (callback != null) {
            this.callback.onError(error);
        }
    }
}
