// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.SingleSampleMediaChunk;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Gives the segments of the selected track of one HLS track group (the variants, or one
 * rendition) in order. A track's media playlist is loaded (as a chunk of its own) the first time
 * the track is selected, and a live playlist again when its segments have run out. After a switch
 * to another track the next segment is found by time; otherwise by media sequence number.
 */
final class HlsChunkSource implements ChunkSource {

    private final Uri[] playlistUrls;
    private final HlsMediaPlaylist[] playlists;
    private final long[] playlistLoadTimesMs;
    private final TrackSelection trackSelection;
    private final DataSource segmentDataSource;
    private final DataSource playlistDataSource;
    @Nullable private IOException fatalError;

    /**
     * @param playlistUrls the media playlist URL of each track of the group
     * @param knownPlaylists playlists already loaded, by URL
     * @param trackSelection the selection over the group's tracks
     * @param segmentDataSource reads the segments
     * @param playlistDataSource reads the media playlists
     */
    HlsChunkSource(Uri[] playlistUrls, Map<Uri, HlsMediaPlaylist> knownPlaylists, TrackSelection trackSelection,
            DataSource segmentDataSource, DataSource playlistDataSource) {
        this.playlistUrls = playlistUrls;
        this.trackSelection = trackSelection;
        this.segmentDataSource = segmentDataSource;
        this.playlistDataSource = playlistDataSource;
        this.playlists = new HlsMediaPlaylist[playlistUrls.length];
        this.playlistLoadTimesMs = new long[playlistUrls.length];
        long nowMs = SystemClock.elapsedRealtime();
        for (int i = 0; i < playlistUrls.length; i++) {
            playlists[i] = knownPlaylists.get(playlistUrls[i]);
            playlistLoadTimesMs[i] = nowMs;
        }
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
    }

    @Override
    public void getNextChunk(long playbackPositionUs, long loadPositionUs, List<? extends MediaChunk> queue,
            ChunkHolder out) {
        if (fatalError != null) {
            return;
        }
        MediaChunk previous = queue.isEmpty() ? null : queue.get(queue.size() - 1);
        MediaChunkIterator[] iterators = new MediaChunkIterator[trackSelection.length()];
        for (int i = 0; i < iterators.length; i++) {
            HlsMediaPlaylist playlist = playlists[trackSelection.getIndexInTrackGroup(i)];
            iterators[i] = playlist == null ? MediaChunkIterator.EMPTY
                    : new SegmentIterator(playlist, segmentIndex(playlist, null, loadPositionUs));
        }
        trackSelection.updateSelectedTrack(playbackPositionUs, loadPositionUs - playbackPositionUs, C.TIME_UNSET,
                queue, iterators);

        int track = trackSelection.getSelectedIndexInTrackGroup();
        Format format = trackSelection.getSelectedFormat();
        HlsMediaPlaylist playlist = playlists[track];
        if (playlist == null) {
            out.chunk = new PlaylistChunk(playlistDataSource, playlistUrls[track], format,
                    trackSelection.getSelectionReason(), trackSelection.getSelectionData(), track);
            return;
        }
        int index = previous != null && previous.trackFormat == format
                ? (int) (previous.getNextChunkIndex() - playlist.mediaSequence)
                : segmentIndex(playlist, previous, loadPositionUs);
        if (index >= playlist.segments.size()) {
            if (playlist.hasEndTag) {
                out.endOfStream = true;
            } else if (SystemClock.elapsedRealtime() - playlistLoadTimesMs[track] >= reloadIntervalMs(playlist)) {
                out.chunk = new PlaylistChunk(playlistDataSource, playlistUrls[track], format,
                        trackSelection.getSelectionReason(), trackSelection.getSelectionData(), track);
            }
            return;
        }
        HlsMediaPlaylist.Segment segment = playlist.segments.get(Math.max(index, 0));
        DataSpec dataSpec = new DataSpec(Uri.parse(segment.url), segment.byterangeOffset, segment.byterangeLength,
                null);
        out.chunk = new SingleSampleMediaChunk(segmentDataSource, dataSpec, format,
                trackSelection.getSelectionReason(), trackSelection.getSelectionData(), segment.relativeStartTimeUs,
                segment.relativeStartTimeUs + segment.durationUs, playlist.mediaSequence + Math.max(index, 0));
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        if (!(chunk instanceof PlaylistChunk)) {
            return;
        }
        PlaylistChunk playlistChunk = (PlaylistChunk) chunk;
        if (playlistChunk.result instanceof HlsMediaPlaylist) {
            playlists[playlistChunk.track] = (HlsMediaPlaylist) playlistChunk.result;
            playlistLoadTimesMs[playlistChunk.track] = SystemClock.elapsedRealtime();
        } else {
            fatalError = new IOException("Not a media playlist: " + playlistChunk.dataSpec.uri);
        }
    }

    /**
     * The index of the segment that holds the end of the previous chunk (or the load position), or
     * the segment count when the playlist ends before it.
     */
    private static int segmentIndex(HlsMediaPlaylist playlist, @Nullable MediaChunk previous, long loadPositionUs) {
        long timeUs = previous != null ? previous.endTimeUs : loadPositionUs;
        List<HlsMediaPlaylist.Segment> segments = playlist.segments;
        for (int i = 0; i < segments.size(); i++) {
            HlsMediaPlaylist.Segment segment = segments.get(i);
            if (timeUs < segment.relativeStartTimeUs + segment.durationUs) {
                return i;
            }
        }
        return segments.size();
    }

    /** A live playlist is reloaded after half a target duration without new segments. */
    private static long reloadIntervalMs(HlsMediaPlaylist playlist) {
        return playlist.targetDurationUs == C.TIME_UNSET ? 2500 : playlist.targetDurationUs / 2000;
    }

    /** Iterates over the segments of a playlist from an index on. */
    private static final class SegmentIterator extends BaseMediaChunkIterator {
        private final HlsMediaPlaylist playlist;

        SegmentIterator(HlsMediaPlaylist playlist, int fromIndex) {
            super(fromIndex, playlist.segments.size() - 1);
            this.playlist = playlist;
        }

        @Override
        public long getChunkStartTimeUs() {
            checkInBounds();
            return playlist.segments.get((int) getCurrentIndex()).relativeStartTimeUs;
        }

        @Override
        public long getChunkEndTimeUs() {
            HlsMediaPlaylist.Segment segment = playlist.segments.get((int) getCurrentIndex());
            return getChunkStartTimeUs() + segment.durationUs;
        }
    }

    /** The load of a track's media playlist: read and parsed. */
    private static final class PlaylistChunk extends Chunk {
        final int track;
        @Nullable volatile HlsPlaylist result;
        private volatile long bytesLoaded;

        PlaylistChunk(DataSource dataSource, Uri uri, Format trackFormat, int trackSelectionReason,
                @Nullable Object trackSelectionData, int track) {
            super(dataSource, new DataSpec(uri), C.DATA_TYPE_MANIFEST, trackFormat, trackSelectionReason,
                    trackSelectionData, C.TIME_UNSET, C.TIME_UNSET);
            this.track = track;
        }

        @Override
        public long bytesLoaded() {
            return bytesLoaded;
        }

        @Override
        public void cancelLoad() {
            // The playlist is small; it is read to the end.
        }

        @Override
        public void load() throws IOException {
            DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
            try {
                inputStream.open();
                Uri uri = dataSource.getUri() != null ? dataSource.getUri() : dataSpec.uri;
                result = new HlsPlaylistParser().parse(uri, inputStream);
            } finally {
                bytesLoaded = inputStream.bytesRead();
                inputStream.close();
            }
        }
    }
}
