// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.ChunkMediaPeriod;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A period of an HLS stream. Its groups are the variants (one group, with their video codecs), the
 * audio inside the variants when no audio rendition is named, then each audio rendition (with the
 * audio codecs of the variants that play it), each subtitle rendition and each caption rendition.
 * The tracks come from the master playlist, so the period is prepared at once. Once tracks are
 * selected, the segments of the selected variant and renditions are loaded (muxed audio and
 * captions come with the variant's segments).
 */
final class HlsMediaPeriod extends ChunkMediaPeriod {

    private final TrackGroupArray trackGroups;
    /** Per group: the media playlist URL of each track, or null when the group loads nothing. */
    private final List<Uri[]> groupPlaylistUrls = new ArrayList<>();
    /** Per group: the C.TRACK_TYPE_* its loads are reported with. */
    private final List<Integer> groupTrackTypes = new ArrayList<>();
    private final Map<Uri, HlsMediaPlaylist> knownPlaylists;
    private final HlsDataSourceFactory dataSourceFactory;
    @Nullable private final TransferListener transferListener;

    /**
     * @param masterPlaylist the master playlist, or null
     * @param playlistUri the URL the source was opened with
     * @param knownPlaylists media playlists already loaded, by URL
     * @param dataSourceFactory reads playlists and segments
     * @param transferListener told of the segment transfers, or null
     * @param segmentsRetryCounter retry policy of each load
     * @param eventDispatcher told of the period's events
     */
    HlsMediaPeriod(@Nullable HlsMasterPlaylist masterPlaylist, Uri playlistUri,
            Map<Uri, HlsMediaPlaylist> knownPlaylists, HlsDataSourceFactory dataSourceFactory,
            @Nullable TransferListener transferListener, RetryCounter segmentsRetryCounter,
            MediaSourceEventListener.EventDispatcher eventDispatcher) {
        super(eventDispatcher, segmentsRetryCounter, "HlsMediaPeriod:Loader");
        this.knownPlaylists = knownPlaylists;
        this.dataSourceFactory = dataSourceFactory;
        this.transferListener = transferListener;
        this.trackGroups = buildTrackGroups(masterPlaylist, playlistUri);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    @Nullable
    public ChunkSource createChunkSource(int groupIndex, TrackSelection selection) {
        Uri[] urls = groupPlaylistUrls.get(groupIndex);
        if (urls == null) {
            return null;
        }
        DataSource segmentDataSource = dataSourceFactory.createDataSource(C.DATA_TYPE_MEDIA);
        if (transferListener != null) {
            segmentDataSource.addTransferListener(transferListener);
        }
        return new HlsChunkSource(urls, knownPlaylists, selection, segmentDataSource,
                dataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST));
    }

    @Override
    public int getTrackType(int groupIndex) {
        return groupTrackTypes.get(groupIndex);
    }

    /**
     * Builds formats only from the master playlist's attributes, as ExoPlayer does under chunkless
     * preparation; by default ExoPlayer loads the first segments to learn the tracks.
     */
    private TrackGroupArray buildTrackGroups(@Nullable HlsMasterPlaylist masterPlaylist, Uri playlistUri) {
        if (masterPlaylist == null) {
            return TrackGroupArray.EMPTY;
        }
        List<TrackGroup> groups = new ArrayList<>();
        if (masterPlaylist.variants.isEmpty()) {
            // Recreates the id "0" M3U8 container format that ExoPlayer's single-variant master
            // gives its one variant, since the single-variant master built by this stub's source
            // has no variants.
            groups.add(new TrackGroup(Format.createContainerFormat("0", null, MimeTypes.APPLICATION_M3U8, null, null,
                    Format.NO_VALUE, 0, 0, null)));
            addGroupLoading(new Uri[] {playlistUri}, C.TRACK_TYPE_DEFAULT);
        } else {
            Format[] formats = new Format[masterPlaylist.variants.size()];
            Uri[] urls = new Uri[formats.length];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = deriveVideoFormat(masterPlaylist.variants.get(i).format);
                urls[i] = masterPlaylist.variants.get(i).url;
            }
            groups.add(new TrackGroup("main", new int[0], C.INDEX_UNSET, formats));
            addGroupLoading(urls, C.TRACK_TYPE_DEFAULT);
            // Audio carried in the variants themselves is a track of its own when no rendition
            // names it.
            Format firstVariant = masterPlaylist.variants.get(0).format;
            String muxedAudioCodecs = codecsOfType(firstVariant.codecs, C.TRACK_TYPE_AUDIO);
            if (muxedAudioCodecs != null && masterPlaylist.audios.isEmpty()) {
                groups.add(new TrackGroup("main:audio", new int[0], C.INDEX_UNSET,
                        Format.createAudioContainerFormat("main:audio", null, MimeTypes.APPLICATION_M3U8,
                                MimeTypes.getAudioMediaMimeType(muxedAudioCodecs), muxedAudioCodecs, null,
                                Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null, C.SELECTION_FLAG_DEFAULT, 0,
                                null)));
                addGroupLoading(null, C.TRACK_TYPE_AUDIO);
            }
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.audios) {
            groups.add(new TrackGroup(rendition.groupId, new int[0], C.INDEX_UNSET,
                    deriveAudioFormat(rendition, masterPlaylist.variants)));
            addGroupLoading(rendition.url == null ? null : new Uri[] {rendition.url}, C.TRACK_TYPE_AUDIO);
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.subtitles) {
            groups.add(new TrackGroup(rendition.groupId, new int[0], C.INDEX_UNSET,
                    rendition.format));
            addGroupLoading(rendition.url == null ? null : new Uri[] {rendition.url}, C.TRACK_TYPE_TEXT);
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.closedCaptions) {
            // Captions travel inside the variants (group 0).
            groups.add(new TrackGroup(rendition.groupId, new int[0], 0, rendition.format));
            addGroupLoading(null, C.TRACK_TYPE_TEXT);
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    private void addGroupLoading(@Nullable Uri[] playlistUrls, int trackType) {
        groupPlaylistUrls.add(playlistUrls);
        groupTrackTypes.add(trackType);
    }

    /** The variant's format with only its video codecs, and their MIME type as the sample type. */
    private static Format deriveVideoFormat(Format variantFormat) {
        String codecs = codecsOfType(variantFormat.codecs, C.TRACK_TYPE_VIDEO);
        if (codecs == null) {
            return variantFormat;
        }
        return Format.createVideoContainerFormat(variantFormat.id, variantFormat.label,
                variantFormat.containerMimeType, MimeTypes.getVideoMediaMimeType(codecs), codecs,
                variantFormat.metadata, variantFormat.bitrate, variantFormat.width, variantFormat.height,
                variantFormat.pixelWidthHeightRatio, variantFormat.pictureWidthHeightRatio, variantFormat.frameRate,
                variantFormat.maxPlayoutRate, null, variantFormat.selectionFlags, variantFormat.roleFlags);
    }

    /**
     * The rendition's format with the audio codecs of the first variant that plays its group
     * (the rendition itself names none).
     */
    private static Format deriveAudioFormat(HlsMasterPlaylist.Rendition rendition,
            List<HlsMasterPlaylist.Variant> variants) {
        Format format = rendition.format;
        if (format.codecs != null) {
            return format;
        }
        String codecs = null;
        for (HlsMasterPlaylist.Variant variant : variants) {
            if (rendition.groupId.equals(variant.audioGroupId)) {
                codecs = codecsOfType(variant.format.codecs, C.TRACK_TYPE_AUDIO);
                if (codecs != null) {
                    break;
                }
            }
        }
        if (codecs == null) {
            return format;
        }
        return Format.createAudioContainerFormat(format.id, format.label, format.containerMimeType,
                MimeTypes.getAudioMediaMimeType(codecs), codecs, format.metadata, format.bitrate,
                format.channelCount, format.sampleRate, null, format.selectionFlags, format.roleFlags,
                format.language);
    }

    /** The codecs of the given track type in a codecs string, comma separated, or null. */
    @Nullable
    private static String codecsOfType(@Nullable String codecs, int trackType) {
        StringBuilder builder = new StringBuilder();
        for (String codec : Util.splitCodecs(codecs)) {
            if (MimeTypes.getTrackTypeOfCodec(codec) == trackType) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(codec);
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }
}
