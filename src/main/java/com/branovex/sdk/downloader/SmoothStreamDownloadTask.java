/*
 * Turns a Smooth Streaming manifest URL from a request bundle into a Download description that
 * carries per-track download state. start() stores the context, data source factory and listener,
 * then hands this object to a ManifestLoader as its callback and requests the URL. Through that
 * callback, parseManifest builds ExoPlayer track groups and lets RendererUtils pick tracks against
 * the device's renderer capabilities. It then creates one TrackDownload with a size estimate for
 * each video quality, audio track and text track, and attaches one chunk built from the manifest
 * URL. onManifestLoaded and onError forward results to the listener. start() must run before
 * parseManifest, because parseManifest reads the context and factory that start() sets.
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
import com.branovex.android.player.PlaybackEngine;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.TrackCatalog;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import java.io.File;
import java.io.IOException;

/**
 * Download task for Smooth Streaming content.
 */
class SmoothStreamDownloadTask extends DownloadRequest implements ManifestLoader.ManifestCallback {

    private final String downloadId;
    private final String downloadFolder;

    /**
     * Also copied into each video TrackDownload's live flag; its negation is the last argument to
     * RendererUtils.selectTracks.
     */
    private final boolean autoSelect;
    /**
     * Passed with screenSize to RendererUtils.selectTracks to limit the video selection.
     */
    private final int maxBitrate;
    private final Point screenSize;
    /**
     * Handed to ManifestLoader; it is null when the four-argument constructor is used.
     */
    private final Looper looper;

    private String url;
    private Context context;
    private HeaderDataSourceFactory dataSourceFactory;
    private DownloadCallback listener;
    private ManifestLoader manifestFetcher;
    private DrmConfiguration drmConfig;
    private NetworkConfiguration networkConfig;
    /**
     * Position the counting manifest stream reached after parsing; createDownloadChunk passes it
     * to DownloadChunk.fromUrl.
     */
    private long position;
    /**
     * Stays 0 here, so track groups always come from the first period.
     */
    private int periodIndex;

    SmoothStreamDownloadTask(Bundle request, boolean autoSelect, int maxBitrate, Point screenSize) {
        // Delegates with a null looper.
        this(request, autoSelect, maxBitrate, screenSize, null);
    }

    /**
     * Reads the URL, id, folder, DRM and network settings from fixed bundle keys; a missing string
     * key leaves its field null.
     */
    SmoothStreamDownloadTask(Bundle request, boolean autoSelect, int maxBitrate, Point screenSize, Looper looper) {
        super(request);
        this.url = request.getString("INTENT_URL");
        this.downloadId = request.getString("INTENT_DOWNLOAD_ID");
        this.downloadFolder = request.getString("INTENT_DOWNLOAD_FOLDER");
        this.drmConfig = request.getParcelable("INTENT_DRM_CONFIGURATION");
        this.networkConfig = request.getParcelable("INTENT_NETWORK_CONFIGURATION");
        // Falls back to PlayerSDK.deviceInfo when the request has no network configuration;
        // createSsTrackGroups dereferences networkConfig.
        if (networkConfig == null) {
            networkConfig = PlayerSDK.deviceInfo;
        }
        this.autoSelect = autoSelect;
        this.maxBitrate = maxBitrate;
        this.screenSize = screenSize;
        this.looper = looper;

        this.periodIndex = 0;
    }

    private DownloadChunk createDownloadChunk() {
        // Depends on position, which only parseManifest sets, so it must run after the manifest is
        // parsed.
        return DownloadChunk.fromUrl(url, 3, 4, position);
    }

    private TrackGroupArray createSsTrackGroups(SsManifest manifest, int periodIndex, SsChunkSource.Factory chunkFactory) {
        // Builds a full SsMediaSource only to read its track groups; the segment retry counter
        // comes from networkConfig.
        MediaSource mediaSource =
                new SsMediaSource.Factory(chunkFactory, null)
                        .setSegmentsRetryCounter(networkConfig.segmentsRetryConfiguration.createRetryCounter())
                        .createMediaSource(manifest);
        // The source is prepared before createPeriod, and SourceInfoCallback receives its
        // refreshes.
        mediaSource.prepareSource(new SourceInfoCallback(this), null);
        // Creates the period at periodIndex with start position 0 and a fresh allocator; only its
        // track groups are read.
        final MediaPeriod ssPeriod = mediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex),
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 0);
        return ssPeriod.getTrackGroups();
    }

    /**
     * Gives the download exactly one chunk. Its chunkIndex takes the download's next sequence
     * number, and its file sits under the local base folder with no relative path.
     */
    private void prepareChunks(Download download) throws IOException, InterruptedException {

        final DownloadChunk[] chunks = new DownloadChunk[]{createDownloadChunk()};
        for (DownloadChunk chunk : chunks) {
            chunk.chunkIndex = download.nextSequence();
            chunk.filePath = DownloadChunk.getFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            // Only a chunk whose mediaType is 3 also becomes the download's local path.
            if (chunk.mediaType == 3) {
                download.setLocalPath(chunk.filePath);
            }
        }

        download.setChunks(chunks);
    }

    @Override
    public Download parseManifest(String url, CountingDataSourceInputStream ssManifestStream) throws IOException, InterruptedException {
        // The manifest URL is the base URI for resolving stream URLs inside the manifest.
        SsManifest parsedSsManifest = new SsManifestParser().parse(Uri.parse(url), ssManifestStream);
        // Captured before anything else reads the stream, so it reflects exactly what the parser
        // consumed.
        position = ssManifestStream.getPosition();

        Download download = new Download(downloadId, url, new File(downloadFolder), false);
        download.setContentInfo(drmConfig);
        // 2 = Smooth Streaming manifest type
        download.setContentType(2);

        // Uses the dataSourceFactory stored by start(); called earlier, it would build the factory
        // around null.
        DefaultSsChunkSource.Factory chunkFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
        final TrackGroupArray trackGroups = createSsTrackGroups(parsedSsManifest, periodIndex, chunkFactory);

        // When no capabilities are found, the download gets no track lists but still receives its
        // chunk below.
        final RendererCapabilities[] rendererCapabilities = RendererUtils.findRendererCapabilities(this.context, 2, drmConfig);
        if (rendererCapabilities != null) {
            final PlaybackEngine.SelectionState selectionState = RendererUtils.selectTracks(this.context, rendererCapabilities, trackGroups, maxBitrate, screenSize, !autoSelect);
            if (selectionState != null) {

                // Video downloads exist only when a video track was selected; audio and text are
                // handled even without one.
                if (selectionState.videoSelection != null) {
                    final VideoTrack track = selectionState.videoSelection;
                    // One TrackDownload per quality of the selected video track, in the same order
                    // as getQualities().
                    final TrackDownload[] trackDownloads = new TrackDownload[track.getQualities().size()];
                    for (int i = 0; i < trackDownloads.length; i++) {
                        VideoQuality videoQuality = track.getQualities().get(i);
                        trackDownloads[i] = new TrackDownload(track, videoQuality, 2);
                        trackDownloads[i].ssManifest = parsedSsManifest;
                        trackDownloads[i].live = autoSelect;
                        // seek takes the duration in milliseconds; on success it sets
                        // estimatedBytes from the chunk at that time, otherwise the bitrate gives
                        // an estimate, e.g. 600,000 ms at 2,000,000 gives 250,000 × 600 =
                        // 150,000,000 bytes.
                        if (!trackDownloads[i].seek(dataSourceFactory, parsedSsManifest.durationUs / 1000)) {
                            trackDownloads[i].setEstimatedBytes(parsedSsManifest.durationUs / 1000, videoQuality.getBitrate());
                        }

                    }
                    download.setVideoTracksList(track.getQualities());
                    download.setVideoDownloadTracks(trackDownloads);
                }


                // Audio
                TrackCatalog trackCatalog = selectionState.tracks;
                // Covers every audio track in the selection state's catalog, each with its own
                // bitrate for the fallback estimate.
                final TrackDownload[] audioTrackDownloads = new TrackDownload[trackCatalog.getAudioTracks().size()];
                for (int i = 0; i < audioTrackDownloads.length; i++) {
                    final AudioTrack track = trackCatalog.getAudioTracks().get(i);
                    audioTrackDownloads[i] = new TrackDownload(track, 2);
                    audioTrackDownloads[i].ssManifest = parsedSsManifest;
                    if (!audioTrackDownloads[i].seek(dataSourceFactory, parsedSsManifest.durationUs / 1000)) {
                        audioTrackDownloads[i].setEstimatedBytes(parsedSsManifest.durationUs / 1000, track.getBitrate());
                    }

                }
                download.setAudioTracks(trackCatalog.getAudioTracks());
                download.setAudioDownloadTracks(audioTrackDownloads);

                // Text
                final TrackDownload[] textTrackDownloads = new TrackDownload[trackCatalog.getTextTracks().size()];
                for (int i = 0; i < textTrackDownloads.length; i++) {
                    final SubtitleTrack track = trackCatalog.getTextTracks().get(i);
                    textTrackDownloads[i] = new TrackDownload(track, 2);
                    textTrackDownloads[i].ssManifest = parsedSsManifest;
                    if (!textTrackDownloads[i].seek(dataSourceFactory, parsedSsManifest.durationUs / 1000)) {
                        // Text tracks use a fixed bitrate of 1000 for the fallback, e.g. 600,000
                        // ms gives 125 × 600 = 75,000 bytes.
                        textTrackDownloads[i].setEstimatedBytes(parsedSsManifest.durationUs / 1000, 1000);
                    }

                }
                download.setTextTracksList(trackCatalog.getTextTracks());
                download.setTextDownloadTracksArray(textTrackDownloads);
            }
        }


        // Runs on every path, including when no renderer capabilities or selection state were
        // found.
        prepareChunks(download);

        return download;
    }

    @Override
    void start(Context context, HeaderDataSourceFactory dataSourceFactory, DownloadCallback listener) {
        // applyParams from the base class runs before any field is stored.
        applyParams(dataSourceFactory);
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.listener = listener;
        // Passes the inherited extras and the optional looper; the load starts only with
        // requestLoad.
        manifestFetcher = new ManifestLoader(context, dataSourceFactory, this, this.extras, this.looper);
        manifestFetcher.requestLoad(url);
    }

    @Override
    public void onManifestLoaded(Download download) {
        // With no listener, the loaded download is dropped and addSubtitles is not called.
        if (listener != null) {
            addSubtitles(download);
            listener.onSuccess(download);
        }
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

}
