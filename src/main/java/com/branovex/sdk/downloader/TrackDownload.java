/*
 * Holds the download state of one video quality, audio track or text track, and walks a DASH or
 * Smooth Streaming manifest one chunk at a time. nextChunk lazily loads the manifest (the local
 * copy first, the remote URL as a fallback), builds track groups, resolves the selection through
 * TrackSelectionHelper, and then calls loadChunk. loadChunk asks an ExoPlayer ChunkSource for the
 * chunk after positionUs and turns it into a DownloadChunk with a local file path. A null chunk
 * marks the track finished. seek fetches the chunk at a target time to size the track, then clears
 * the walk so it starts again from 0. reset and onChunkLoaded adjust the position and pending
 * count under the object's lock, alongside the volatile time fields.
 */
package com.branovex.sdk.downloader;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.HeaderDataSourceFactory;
import com.branovex.android.player.BranovexDashManifestParser;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.branovex.utils.UriUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunk;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

class TrackDownload {
    // 0 = video, 1 = audio, 2 = text
    int trackType;
    /**
     * Group index passed to the chunk source and used with trackGroups.get; for Smooth Streaming
     * it is the stream element index.
     */
    int groupIndex;
    /**
     * Index inside the group for FixedTrackSelection, also copied onto each DownloadChunk.
     */
    int trackIndex;
    int formatIndex;

    int periodIndex;
    /**
     * Built once on first use; while null, nextChunk and seek try to build it from the manifest.
     */
    TrackGroupArray trackGroups;
    /**
     * Created on the first loadChunk and reused; seek drops it so the next walk builds a new one.
     */
    private ChunkSource chunkSource;

    /**
     * Queue handed to getNextChunk; loadChunk trims it to the last media chunk before each
     * request.
     */
    LinkedList<BaseMediaChunk> mediaChunks;
    /**
     * Written under the lock in onChunkLoaded; volatile so reads outside the lock see the latest
     * value.
     */
    volatile long startTimeUs;
    /**
     * Copied into downloadedBytes of every chunk whose length is known.
     */
    long offsetUs;
    /**
     * End time of the last chunk handed out; the next request starts here, and a negative value
     * means 0.
     */
    private volatile long positionUs;
    /**
     * Incremented per chunk handed out by nextChunk, decremented in onChunkLoaded, and zeroed by
     * reset, always under the lock.
     */
    int pendingChunks;
    DashManifest dashManifest;
    SsManifest ssManifest;
    /**
     * URI of the last chunk returned outside a seek; a later ranged chunk with the same URI ends
     * the walk.
     */
    private Uri lastUri;

    boolean finished = false;
    /**
     * Set by the caller, by setEstimatedBytes, or by a successful seek as the end byte offset of
     * the chunk found.
     */
    long estimatedBytes;

    // 0 = DASH, 2 = Smooth Streaming
    int manifestType;

    boolean live;

    TrackDownload(long startTimeUs, int type, int groupIndex, int trackIndex, int formatIndex, boolean live, long offsetUs, boolean finished, int manifestType, long estimatedBytes) {
        // Takes every piece of state directly; positionUs starts equal to startTimeUs rather than
        // at -1.
        this.startTimeUs = startTimeUs;
        this.positionUs = startTimeUs;
        this.trackType = type;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.formatIndex = formatIndex;
        this.live = live;
        this.offsetUs = offsetUs;
        this.finished = finished;
        this.manifestType = manifestType;
        this.estimatedBytes = estimatedBytes;
        this.periodIndex = 0;
    }

    /**
     * A start and position of -1 mean nothing is downloaded yet; loadChunk treats a negative
     * position as 0.
     */
    TrackDownload(AudioTrack track, int manifestType) {
        startTimeUs = -1;
        positionUs = -1;
        trackType = 1;
        groupIndex = track.getGroupIndex();
        trackIndex = track.getTrackIndex();
        formatIndex = track.getFormatIndex();
        this.manifestType = manifestType;
        this.periodIndex = 0;
    }

    TrackDownload(SubtitleTrack track, int manifestType) {
        startTimeUs = -1;
        positionUs = -1;
        trackType = 2;
        groupIndex = track.getGroupIndex();
        trackIndex = track.getTrackIndex();
        formatIndex = track.getFormatIndex();
        this.manifestType = manifestType;
        this.periodIndex = 0;
    }

    /**
     * For video, trackIndex takes the quality's format index and formatIndex takes the track's
     * format index.
     */
    TrackDownload(VideoTrack track, VideoQuality quality, int manifestType) {
        startTimeUs = -1;
        positionUs = -1;
        trackType = 0;
        groupIndex = quality.getGroupIndex();
        trackIndex = quality.getFormatIndex();
        formatIndex = track.getFormatIndex();
        this.manifestType = manifestType;
        this.periodIndex = 0;
    }

    private DownloadChunk loadChunk(HeaderDataSourceFactory dataSourceFactory, TrackGroup trackGroup, long seekToTimeUs) throws IOException, InterruptedException {
        // The chunk source is created once, and only after TrackSelectionHelper has resolved the
        // indices; otherwise it stays null and the method returns null.
        if (chunkSource == null) {
            if (manifestType == 0 && dashManifest != null) {
                if (TrackSelectionHelper.needsTrackSelection(this)) {
                    TrackSelectionHelper.selectDashTracks(dashManifest, this);
                }
                if (!TrackSelectionHelper.needsTrackSelection(this)) {
                    final DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);

                    int trackType;
                    // Maps the internal 0/1/2 track types onto ExoPlayer's constants, with unknown
                    // for anything else.
                    switch (this.trackType) {
                        case 0:
                            trackType = C.TRACK_TYPE_VIDEO;
                            break;
                        case 1:
                            trackType = C.TRACK_TYPE_AUDIO;
                            break;
                        case 2:
                            trackType = C.TRACK_TYPE_TEXT;
                            break;
                        default:
                            trackType = C.TRACK_TYPE_UNKNOWN;
                            break;


                    }

                    // Selects a single group and a fixed track, so every chunk comes from exactly
                    // one representation.
                    chunkSource = chunkSourceFactory.createDashChunkSource(new LoaderErrorThrower.Dummy(), dashManifest, periodIndex, new int[]{groupIndex}, new FixedTrackSelection(trackGroup, trackIndex), trackType, 0, false, new ArrayList<>(), PlayerSDK.defaultAlignOnSegments, PlayerSDK.defaultSyncFrameWorkaround, null, null, null);
                }

            } else if (manifestType == 2 && ssManifest != null) {
                if (TrackSelectionHelper.needsTrackSelection(this)) {
                    TrackSelectionHelper.selectSmoothTracks(ssManifest, this);
                }

                if (!TrackSelectionHelper.needsTrackSelection(this)) {
                    // The Smooth Streaming source takes groupIndex directly as the stream element
                    // and a fixed track inside it.
                    chunkSource = new DefaultSsChunkSource.Factory(dataSourceFactory).createChunkSource(new LoaderErrorThrower.Dummy(), ssManifest, groupIndex, new FixedTrackSelection(trackGroup, trackIndex), null);
                }

            }
        }

        if (chunkSource == null) {
            Logger.error("TrackDownload", "Cannot create chunk source of type: " + manifestType);
            return null;
        }

        if (mediaChunks == null) {
            mediaChunks = new LinkedList<>();
        } else {
            // Keeps only the newest media chunk, so getNextChunk can continue after it while the
            // queue stays at one entry.
            while (mediaChunks.size() > 1) {
                mediaChunks.remove(0);
            }
        }
        ChunkHolder holder = new ChunkHolder();
        MediaChunk last = mediaChunks.isEmpty() ? null : (MediaChunk) mediaChunks.getLast();

        long from;
        // A seek time of exactly 0 is not treated as a seek here and falls back to positionUs,
        // e.g. seek(…, 0) starts from the current position.
        if (seekToTimeUs > 0) {
            from = seekToTimeUs;
        } else {
            if (positionUs < 0) {
                from = 0;
            } else {
                from = positionUs;
            }

        }

        // Starts after the previous chunk's end when one is queued, otherwise at the requested
        // time.
        long startOfLaskChunk = last == null ? from : last.endTimeUs;

        chunkSource.getNextChunk(from, startOfLaskChunk, mediaChunks, holder);
        Chunk chunk = holder.chunk;

        if (chunk == null) {
            return null;
        }
        // An initialization chunk is loaded here at once and reported to the chunk source so later
        // media chunks can be produced; outside a seek, the init chunk itself is returned.
        if (chunk.type == C.DATA_TYPE_MEDIA_INITIALIZATION) {
            chunk.load();
            chunkSource.onChunkLoadCompleted(chunk);
            // Only when seeking is the init chunk replaced by the media chunk at the target time,
            // whose byte range seek needs.
            if (seekToTimeUs >= 0) {
                // Fetch the next chunk and use it instead of the init chunk

                holder.clear();
                last = mediaChunks.isEmpty() ? null : (MediaChunk) mediaChunks.getLast();
                startOfLaskChunk = last == null ? seekToTimeUs : last.endTimeUs;
                chunkSource.getNextChunk(seekToTimeUs, startOfLaskChunk, mediaChunks, holder);
                chunk = holder.chunk;
                mediaChunks.add((BaseMediaChunk) chunk);
            }

        } else if (chunk.type == C.DATA_TYPE_MEDIA) {
            mediaChunks.add((BaseMediaChunk) chunk);
        }
        // Re-read because the seek branch may have replaced the chunk in the holder.
        chunk = holder.chunk;
        if (seekToTimeUs < 0) {
            // Outside a seek, a second ranged chunk with the same URI as the previous one yields
            // null, which nextChunk takes as the end of the track.
            if (chunk.dataSpec.length > 0 && lastUri != null && lastUri.equals(chunk.dataSpec.uri)) {
                return null;
            }

            lastUri = chunk.dataSpec.uri;
        }
        DownloadChunk downloadChunk = DownloadChunk.fromChunk(this.trackType, chunk);
        downloadChunk.trackIndex = trackIndex;
        // Progress is reported only for chunks with a known positive length.
        downloadChunk.reportProgress = chunk.dataSpec.length > 0;
        if (downloadChunk.reportProgress) {
            downloadChunk.downloadedBytes = offsetUs;
        }
        if (seekToTimeUs >= 0) {
            // Copy it to get a sub-chunk by using position and length
            downloadChunk = new DownloadChunk(downloadChunk.uri, downloadChunk.mediaType, downloadChunk.chunkType, downloadChunk.startTimeUs, downloadChunk.endTimeUs, chunk.dataSpec.position, chunk.dataSpec.length);
        }
        // Cleared so the holder keeps no reference to the chunk once it has been handed out.
        holder.clear();
        return downloadChunk;

    }

    private TrackGroupArray createDashTrackGroups(DashManifest manifest, int periodIndex, DefaultDashChunkSource.Factory chunkFactory) {
        // Builds a complete DASH source with default retry counters only to read the track groups
        // of one period.
        MediaSource mediaSource =
                new DashMediaSource(
                        manifest,
                        chunkFactory,
                        RetryCounter.DEFAULT_VOD,
                        RetryCounter.DEFAULT_LIVE,
                        null,
                        null);
        // Prepared before createPeriod; DashSourceCaller receives the refresh.
        mediaSource.prepareSource(new DashSourceCaller(this), null);
        final MediaPeriod dashPeriod = mediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex),
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 0);
        return dashPeriod.getTrackGroups();
    }

    private TrackGroupArray createSsTrackGroups(SsManifest manifest, int periodIndex, SsChunkSource.Factory chunkFactory) {
        // Same pattern as the DASH variant, using the VOD retry counter and SsSourceCaller.
        MediaSource mediaSource =
                new SsMediaSource(manifest, chunkFactory, RetryCounter.DEFAULT_VOD,
                        null,
                        null);
        mediaSource.prepareSource(new SsSourceCaller(this), null);
        final MediaPeriod ssPeriod = mediaSource.createPeriod(new MediaSource.MediaPeriodId(periodIndex),
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 0);
        return ssPeriod.getTrackGroups();
    }

    /**
     * Places the chunk file under the local base folder, mirroring the chunk URL's position
     * relative to the manifest URL.
     */
    private String resolveChunkPath(DownloadChunk chunk, Download download) {
        Uri baseUri = Uri.parse(download.getRemoteUrl());
        Uri normalizedBaseUri = UriUtil.normalize(baseUri);

        Uri chunkUri = UriUtil.normalize(chunk.uri);
        Uri relativeUri = UriUtil.relativize(normalizedBaseUri, chunkUri);
        String relativePath;
        if (relativeUri != null) {
            relativePath = relativeUri.getPath();
            // When the relative URI still has a host, that host becomes the first path segment so
            // files from other hosts stay apart.
            if (relativeUri.getHost() != null) {
                relativePath = "/" + relativeUri.getHost() + relativeUri.getPath();
            }
        } else {
            // When relativizing fails and both hosts exist but differ, the chunk gets an empty
            // relative path; when the hosts match or one is missing, it gets null.
            if (baseUri.getHost() != null && chunkUri.getHost() != null && !baseUri.getHost().equals(chunkUri.getHost())) {
                // We have a host that is different, ignore it and set the parent to ""
                relativePath = "";
            } else {
                relativePath = null;
            }

        }
        File file = DownloadChunk.getFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), relativePath);
        return file.getAbsolutePath();
    }

    private DashManifest loadDashManifest(Download download, HeaderDataSourceFactory dataSourceFactory) throws IOException {
        // Tries the local copy first; any IOException is logged and leaves dashManifest null,
        // which triggers the remote fetch below.
        if (dashManifest == null) {
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(new File(Uri.parse(download.getLocalUrl()).getPath())));
                // The remote URL stays the base URI so relative segment URLs resolve against the
                // server, not the local file.
                dashManifest = new BranovexDashManifestParser(PlayerSDK.flagV2, download.isMergeVideoTracks()).parse(Uri.parse(download.getRemoteUrl()), inputStream);
            } catch (IOException e) {
                Logger.error("TrackDownload", "Error reading local manifest");
            } finally {
                IoUtil.closeQuietly(inputStream);

            }
        }

        // Remote fallback: opens the manifest URL and parses it through a counting stream.
        if (dashManifest == null) {
            final DataSource dataSource = dataSourceFactory.createDataSource();
            long length = dataSource.open(new DataSpec(Uri.parse(download.getRemoteUrl())));
            final CountingDataSourceInputStream dataSourceInputStream = new CountingDataSourceInputStream(dataSource, length);

            dashManifest = new BranovexDashManifestParser(PlayerSDK.flagV2, download.isMergeVideoTracks()).parse(Uri.parse(download.getRemoteUrl()), dataSourceInputStream);
        }

        // The parsed manifest is cached in the field, so later calls skip both reads.
        return dashManifest;
    }

    private SsManifest loadSsManifest(Download download, HeaderDataSourceFactory dataSourceFactory) throws IOException {
        // Same local-then-remote order as loadDashManifest, for the Smooth Streaming manifest.
        if (ssManifest == null) {
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(new File(Uri.parse(download.getLocalUrl()).getPath())));
                ssManifest = new SsManifestParser().parse(Uri.parse(download.getRemoteUrl()), inputStream);
            } catch (IOException e) {
                Logger.error("TrackDownload", "Error reading local manifest");
            } finally {
                IoUtil.closeQuietly(inputStream);

            }
        }

        if (ssManifest == null) {
            final DataSource dataSource = dataSourceFactory.createDataSource();
            long length = dataSource.open(new DataSpec(Uri.parse(download.getRemoteUrl())));
            final CountingDataSourceInputStream dataSourceInputStream = new CountingDataSourceInputStream(dataSource, length);
            ssManifest = new SsManifestParser().parse(Uri.parse(download.getRemoteUrl()), dataSourceInputStream);
        }


        return ssManifest;
    }

    DownloadChunk nextChunk(Download download, HeaderDataSourceFactory dataSourceFactory) throws Exception {
        // Once finished, no further chunks are produced until reset clears the flag.
        if (finished) {
            return null;
        }
        if (trackGroups == null) {
            if (manifestType == 0) {
                final DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                final DashManifest dashManifest = this.loadDashManifest(download, dataSourceFactory);
                trackGroups = this.createDashTrackGroups(dashManifest, periodIndex, chunkSourceFactory);
                // Selection runs after the track groups exist, since the helper resolves indices
                // against this object's manifest.
                if (TrackSelectionHelper.needsTrackSelection(this) && this.dashManifest != null) {
                    TrackSelectionHelper.selectDashTracks(this.dashManifest, this);
                }
            } else if (manifestType == 2) {
                final SsChunkSource.Factory chunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                final SsManifest ssManifest = this.loadSsManifest(download, dataSourceFactory);
                trackGroups = this.createSsTrackGroups(ssManifest, periodIndex, chunkSourceFactory);
                if (TrackSelectionHelper.needsTrackSelection(this) && this.ssManifest != null) {
                    TrackSelectionHelper.selectSmoothTracks(this.ssManifest, this);
                }
            }
        }


        // Returns null without setting finished while groups are missing or selection is
        // unresolved, so a later call can try again.
        if (trackGroups != null && !TrackSelectionHelper.needsTrackSelection(this)) {
            DownloadChunk chunk = loadChunk(dataSourceFactory, trackGroups.get(groupIndex), -1);
            // Any null from loadChunk, including a repeated ranged URI or a failed chunk source,
            // ends the track.
            finished = chunk == null;

            if (chunk != null) {
                chunk.filePath = resolveChunkPath(chunk, download);
                // The track-level chunk gets -1 as its index and a back reference to this track.
                chunk.chunkIndex = -1;
                chunk.track = this;
                // Advances only when the chunk has a non-negative end time; otherwise the position
                // is kept.
                positionUs = chunk.endTimeUs >= 0 ? chunk.endTimeUs : positionUs;
                synchronized (this) {
                    pendingChunks++;
                }
            }
            return chunk;
        }
        return null;
    }

    /**
     * Converts a bit rate and a duration in milliseconds to bytes, e.g. 2,000,000 over 600,000 ms
     * gives 250,000 × 600 = 150,000,000; a non-positive bitrate gives 0.
     */
    void setEstimatedBytes(long durationMs, long formatBitrate) {
        if (formatBitrate <= 0) {
            estimatedBytes = 0;
        } else {
            estimatedBytes = (long) (((formatBitrate / (double) 8)) * (durationMs / (double) 1000));
        }

    }

    void reset(DownloadChunk chunk) {
        synchronized (this) {
            // Moves the position back to the given chunk's start at most, so the next nextChunk
            // asks for that chunk again.
            positionUs = Math.min(positionUs, chunk.startTimeUs);
            // Clears the repeat check, the finished flag, the pending count and the queue, so the
            // walk resumes from positionUs alone.
            lastUri = null;
            finished = false;
            pendingChunks = 0;
            if (mediaChunks != null) {
                mediaChunks.clear();
            }
        }
    }

    void onChunkLoaded(DownloadChunk downloadChunk, DownloadChunk sub) {
        synchronized (this) {
            // Replaces startTimeUs with the earlier start of the two chunks; the earlier value is
            // not taken into account.
            startTimeUs = Math.min(downloadChunk.startTimeUs, sub.startTimeUs);
            // The guard keeps the counter from going negative after reset has zeroed it.
            if (pendingChunks > 0) {
                pendingChunks--;
            }
        }
    }

    /**
     * targetTime is in milliseconds and becomes microseconds for loadChunk; returns true only when
     * a chunk with a known length is found at that time.
     */
    boolean seek(HeaderDataSourceFactory dataSourceFactory, long targetTime) {
        try {
            if (trackGroups == null) {
                if (manifestType == 0 && dashManifest != null) {
                    final DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                    trackGroups = createDashTrackGroups(dashManifest, periodIndex, chunkSourceFactory);
                    if (TrackSelectionHelper.needsTrackSelection(this)) {
                        TrackSelectionHelper.selectDashTracks(dashManifest, this);
                    }

                } else if (manifestType == 2 && ssManifest != null) {
                    final SsChunkSource.Factory chunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                    trackGroups = createSsTrackGroups(ssManifest, periodIndex, chunkSourceFactory);
                    if (TrackSelectionHelper.needsTrackSelection(this)) {
                        TrackSelectionHelper.selectSmoothTracks(ssManifest, this);
                    }
                }
                // Without a manifest already set, no groups can be built and the seek fails.
                if (trackGroups == null) {
                    return false;
                }
            }

            if (TrackSelectionHelper.needsTrackSelection(this)) {
                return false;
            }
            final DownloadChunk lastChunk = loadChunk(dataSourceFactory, trackGroups.get(groupIndex), targetTime * 1000);
            // All walk state is cleared after the probe, so the next nextChunk builds a fresh
            // chunk source and starts at 0 instead of -1.
            this.chunkSource = null;
            this.startTimeUs = 0;
            this.positionUs = 0;
            this.lastUri = null;
            if (mediaChunks != null) {
                mediaChunks.clear();
            }
            if (lastChunk != null && lastChunk.length > 0) {
                // The probed chunk's end byte offset becomes the size estimate, e.g. position
                // 9,500,000 and length 500,000 give 10,000,000.
                estimatedBytes = lastChunk.position + lastChunk.length;
                return true;
            }
            return false;

        } catch (Exception e) {
            // Any exception is logged and reported as false, so callers fall back to the bitrate
            // estimate.
            Logger.error("TrackDownload", "Error while fetching last chunk: " + e.getMessage(), e);
        }

        return false;
    }
}
