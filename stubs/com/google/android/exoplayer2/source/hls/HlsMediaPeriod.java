// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A period of an HLS stream. Its groups are the variants (one group, with their video codecs), the
 * audio inside the variants when no audio rendition is named, then each audio rendition (with the
 * audio codecs of the variants that play it), each subtitle rendition and each caption rendition.
 * The tracks come from the master playlist, so the period is prepared at once.
 */
final class HlsMediaPeriod implements MediaPeriod {

    private final TrackGroupArray trackGroups;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private boolean released;

    HlsMediaPeriod(@Nullable HlsMasterPlaylist masterPlaylist,
            MediaSourceEventListener.EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
        this.trackGroups = buildTrackGroups(masterPlaylist);
        eventDispatcher.mediaPeriodCreated();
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
        return positionUs;
    }

    void release() {
        if (!released) {
            released = true;
            eventDispatcher.mediaPeriodReleased();
        }
    }

    private static TrackGroupArray buildTrackGroups(@Nullable HlsMasterPlaylist masterPlaylist) {
        if (masterPlaylist == null) {
            return TrackGroupArray.EMPTY;
        }
        List<TrackGroup> groups = new ArrayList<>();
        if (masterPlaylist.variants.isEmpty()) {
            groups.add(new TrackGroup(Format.createContainerFormat("0", null, MimeTypes.APPLICATION_M3U8, null, null,
                    Format.NO_VALUE, 0, 0, null)));
        } else {
            Format[] formats = new Format[masterPlaylist.variants.size()];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = deriveVideoFormat(masterPlaylist.variants.get(i).format);
            }
            groups.add(new TrackGroup("main", new int[0], C.INDEX_UNSET, formats));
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
            }
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.audios) {
            groups.add(new TrackGroup(rendition.groupId, new int[0], C.INDEX_UNSET,
                    deriveAudioFormat(rendition, masterPlaylist.variants)));
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.subtitles) {
            groups.add(new TrackGroup(rendition.groupId, new int[0], C.INDEX_UNSET,
                    rendition.format));
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.closedCaptions) {
            // Captions travel inside the variants (group 0).
            groups.add(new TrackGroup(rendition.groupId, new int[0], 0, rendition.format));
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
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
