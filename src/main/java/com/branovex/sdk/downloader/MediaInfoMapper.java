/*
 * Converts a download job between the DTO form it is stored in and the runtime models the
 * downloader and player use, in both directions. toJobModel and toJobDto are the entry points.
 * They build the top-level object and pass each nested array to an array helper: tracks, per-track
 * download ranges, chunks, headers and query parameters. Each array helper turns a null or empty
 * array into null and maps every element through the matching single-item method. The paired
 * methods read and write the same fields, so a field added on one side must be added on the other.
 * DRM settings go into one of two DTO slots, chosen by runtime type on write and by which slot is
 * non-null on read.
 */
package com.branovex.sdk.downloader;

import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.datasource.TrackIdCodec;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.io.File;

/**
 * Converts between the stored download DTOs and the player and download models. Some DTO fields hold
 * values unrelated to their names, so each toXxx and toXxxDto pair must use the same field
 * pairing. For example, the DRM scheme is written to DownloadHeader.count and read back from it.
 */
class MediaInfoMapper {

    /**
     * Reverse of toEntries. Null entries and entries with a null key or value are skipped, which
     * drops the trailing null slots toEntries can leave. A repeated key keeps its last value. An
     * empty array gives null, so an empty header bundle saved as a zero-length array is read back
     * as null rather than as an empty bundle.
     */
    private static Bundle toHeaderBundle( DownloadInfo.Header[] entries ) {
        if ( entries == null || entries.length == 0 )
            return null;

        Bundle bundle = new Bundle();
        for ( DownloadInfo.Header entry : entries ) {
            if ( entry != null && entry.key != null && entry.value != null )
                bundle.putString( entry.key, entry.value );
        }

        return bundle;
    }

    /**
     * Same rules as toHeaderBundle, applied to the query parameter entries written by
     * toValueEntries.
     */
    private static Bundle toBundle( DownloadInfo.Param[] entries ) {
        if ( entries == null || entries.length == 0 )
            return null;

        Bundle bundle = new Bundle();
        for ( DownloadInfo.Param entry : entries ) {
            if ( entry != null && entry.key != null && entry.value != null )
                bundle.putString( entry.key, entry.value );
        }

        return bundle;
    }

    /**
     * Reverse of toSecurityDto. count and limit hold the ordinals taken from drmScheme and
     * fallbackScheme, and path holds the license URL. Both must be valid DrmScheme ordinals, since
     * any other value throws ArrayIndexOutOfBoundsException, and reordering the DrmScheme
     * constants changes how stored records are read.
     */
    private static DrmConfiguration toSecurityInfo( DownloadHeader security ) {
        if ( security == null )
            return null;

        return new DrmConfiguration( security.name,
                                     security.enabled,
                                     DrmScheme.values()[ security.count ],
                                     DrmScheme.values()[ security.limit ],
                                     security.path );
    }

    /**
     * Reverse of toMetadataDto. priority holds the DrmScheme ordinal and must be in range. An
     * empty sourceUrl or errorMessage is passed on as null, so a value that was stored empty and
     * one that was never written both come back null.
     */
    private static DrmTodayConfiguration toSdkMetadata( DownloadRecord metadata ) {
        if ( metadata == null )
            return null;

        DrmTodayConfiguration.DrmTodayConfigurationBuilder builder =
                new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                        metadata.localPath,
                        metadata.etag,
                        metadata.checksum,
                        metadata.contentType,
                        metadata.sourceUrl != null && !metadata.sourceUrl.isEmpty()
                        ? metadata.sourceUrl
                        : null,
                        DrmScheme.values()[ metadata.priority ] );
        // complete carries onboardServer, errorMessage the server URL and tempPath the license
        // URL, in the slots toMetadataDto uses.
        builder.setOnboardServer( metadata.complete );
        builder.setServerUrl( metadata.errorMessage != null && !metadata.errorMessage.isEmpty()
                              ? metadata.errorMessage
                              : null );
        builder.setLicenseUrl( metadata.tempPath );

        return builder.build();
    }

    /**
     * Reverse of toAudioDto. The string fields must be non-null, and an empty string stands for an
     * unset value.
     */
    static AudioTrack toAudioTrack( SegmentInfo model ) {
        if ( model == null )
            return null;

        // The format is rebuilt with no max input size, initialization data or DRM init data, and
        // it is always flagged as the default selection. The stored sample rate is narrowed to int
        // by the cast.
        final Format format = Format.createAudioSampleFormat( model.id,
                                                              model.mimeType.isEmpty() ? null : model.mimeType,
                                                              model.codec.isEmpty() ? null : model.codec,
                                                              model.bitrate,
                                                              Format.NO_VALUE,
                                                              model.channelCount,
                                                              ( int ) model.sampleRate,
                                                              null,
                                                              null,
                                                              C.SELECTION_FLAG_DEFAULT,
                                                              !model.language.isEmpty() ? model.language : null );

        AudioTrack audioTrack = new AudioTrack( model.durationUs, format );

        audioTrack.setName( model.name );
        audioTrack.setFormatIndex( model.formatIndex );

        // encodedTrackIndex holds the group and track index packed by TrackIdCodec.
        applyTrackIndices( audioTrack, model.encodedTrackIndex );

        return audioTrack;
    }

    /**
     * Reverse of toTextDto. The strings must be non-null, and empty means unset.
     */
    static SubtitleTrack toTextTrack( TrackDescriptor model ) {
        if ( model == null )
            return null;

        // An empty id, MIME type or language becomes null. Codecs are passed as null, and bitrate
        // and accessibility channel as NO_VALUE, because toTextDto keeps none of them.
        Format format = Format.createTextSampleFormat( model.id.isEmpty() ? null : model.id,
                                                       model.mimeType.isEmpty() ? null : model.mimeType,
                                                       null,
                                                       Format.NO_VALUE,
                                                       C.SELECTION_FLAG_DEFAULT,
                                                       !model.language.isEmpty() ? model.language : null,
                                                       Format.NO_VALUE,
                                                       null );

        SubtitleTrack textTrack = new SubtitleTrack( format );

        textTrack.setFormatIndex( model.formatIndex );
        // The setters run only for non-empty values, so an unset label or URL is never applied.
        if ( !model.label.isEmpty() )
            textTrack.setLabel( model.label );

        if ( !model.url.isEmpty() )
            textTrack.setUrl( model.url );

        // encodedTrackIndex holds the packed group and track index.
        applyTrackIndices( textTrack, model.encodedTrackIndex );

        return textTrack;
    }

    /**
     * Reverse of toVideoDto. toVideoDto writes no id, so the format gets an empty id. The stored
     * quality and format index are restored, with no packed track index. mimeType and codecs must
     * be non-null because isEmpty is called on both.
     */
    static VideoQuality toVideoTrack( DownloadMessage model ) {
        if ( model == null )
            return null;

        final Format format = Format.createVideoSampleFormat( "",
                                                              model.mimeType.isEmpty() ? null : model.mimeType,
                                                              !model.codecs.isEmpty() ? model.codecs : null,
                                                              model.bitrate,
                                                              Format.NO_VALUE,
                                                              model.width,
                                                              model.height,
                                                              model.frameRate,
                                                              null,
                                                              null );

        VideoQuality videoQuality = new VideoQuality( format );
        videoQuality.setQualityIndex( model.qualityIndex );
        videoQuality.setFormatIndex( model.formatIndex );

        return videoQuality;
    }

    /**
     * Reverse of toSdkMetadata. assetId is written only when non-empty and serverUrl only when
     * non-null; otherwise those DTO fields keep their defaults. model.drmScheme must be non-null,
     * because its ordinal is stored in priority.
     */
    private static DownloadRecord toMetadataDto( DrmTodayConfiguration model ) {
        if ( model == null )
            return null;

        DownloadRecord metadataDTO = new DownloadRecord();
        if ( model.assetId != null && !model.assetId.isEmpty() )
            metadataDTO.sourceUrl = model.assetId;

        metadataDTO.localPath = model.url;

        metadataDTO.contentType = model.merchant;
        metadataDTO.priority = model.drmScheme.ordinal();

        metadataDTO.etag = model.userId;
        metadataDTO.checksum = model.sessionId;
        metadataDTO.complete = model.onboardServer;

        if ( model.serverUrl != null )
            metadataDTO.errorMessage = model.serverUrl;

        metadataDTO.tempPath = model.licenseUrl;

        return metadataDTO;
    }

    /**
     * Reverse of toTextTrack. A null string leaves the DTO field at its default, and toTextTrack
     * calls isEmpty on each of these fields, so a round trip relies on those defaults being
     * non-null.
     */
    static TrackDescriptor toTextDto( SubtitleTrack model ) {
        if ( model == null )
            return null;

        TrackDescriptor textTrackDTO = new TrackDescriptor();
        textTrackDTO.formatIndex = model.getFormatIndex();

        if ( model.getLanguage() != null )
            textTrackDTO.language = model.getLanguage();

        if ( model.getMimeType() != null )
            textTrackDTO.mimeType = model.getMimeType();

        if ( model.getLabel() != null )
            textTrackDTO.label = model.getLabel();

        if ( model.getUrl() != null )
            textTrackDTO.url = model.getUrl();

        if ( model.getId() != null )
            textTrackDTO.id = model.getId();

        // Group and track index are packed into one int, and applyTrackIndices unpacks them on the way
        // back.
        textTrackDTO.encodedTrackIndex = TrackIdCodec.encodeTrack( model.getTrackIndex(), model.getGroupIndex() );

        return textTrackDTO;
    }

    /**
     * Reverse of toSecurityInfo. drmScheme and fallbackScheme must both be non-null, since their
     * ordinals are stored in count and limit.
     */
    private static DownloadHeader toSecurityDto( DrmConfiguration model ) {
        if ( model == null )
            return null;

        DownloadHeader securityDTO = new DownloadHeader();

        securityDTO.name = model.url;
        securityDTO.enabled = model.enabled;
        securityDTO.count = model.drmScheme.ordinal();
        securityDTO.limit = model.fallbackScheme.ordinal();
        securityDTO.path = model.licenseUrl;

        return securityDTO;
    }

    /**
     * encodedTrackIndex stores the group and track index packed by TrackIdCodec; toRangeModel
     * reads the fields in the same pairing.
     */
    private static DownloadStats toRangeDto( TrackDownload model ) {
        if ( model == null )
            return null;

        DownloadStats rangeDTO = new DownloadStats();

        rangeDTO.live = model.live;
        // A range is stored as finished only when it is flagged finished and no chunks are
        // pending. For example, finished with 2 pending chunks is stored as false, and the pending
        // count itself is not kept, so the range reads back as unfinished.
        rangeDTO.finished = model.finished && model.pendingChunks == 0;

        rangeDTO.startTimeUs = model.startTimeUs;
        rangeDTO.trackType = model.trackType;

        rangeDTO.encodedTrackIndex = TrackIdCodec.encodeTrack( model.trackIndex, model.groupIndex );
        rangeDTO.formatIndex = model.formatIndex;

        rangeDTO.offsetUs = model.offsetUs;

        rangeDTO.manifestType = model.manifestType;
        rangeDTO.estimatedBytes = model.estimatedBytes;

        return rangeDTO;
    }

    /**
     * Reverse of toVideoTrack. A null codecs or MIME type leaves the DTO default, and toVideoTrack
     * calls isEmpty on both.
     */
    static DownloadMessage toVideoDto( VideoQuality model ) {
        if ( model == null )
            return null;

        DownloadMessage videoTrackDTO = new DownloadMessage();

        videoTrackDTO.bitrate = model.getBitrate();
        videoTrackDTO.width = model.getWidth();
        videoTrackDTO.height = model.getHeight();
        videoTrackDTO.frameRate = model.getFrameRate();
        videoTrackDTO.qualityIndex = model.getQualityIndex();
        videoTrackDTO.formatIndex = model.getFormatIndex();

        if ( model.getCodecs() != null )
            videoTrackDTO.codecs = model.getCodecs();

        if ( model.getMimeType() != null )
            videoTrackDTO.mimeType = model.getMimeType();

        return videoTrackDTO;
    }

    /**
     * Reverse of toRangeDto. The packed index is split with TrackIdCodec, and the group index is
     * passed to the constructor before the track index.
     */
    static TrackDownload toRangeModel( DownloadStats dto ) {
        if ( dto == null )
            return null;

        return new TrackDownload( dto.startTimeUs,
                                  dto.trackType,
                                  TrackIdCodec.getTrackGroupIndex( dto.encodedTrackIndex ),
                                  TrackIdCodec.getTrackIndex( dto.encodedTrackIndex ),
                                  dto.formatIndex,
                                  dto.live,
                                  dto.offsetUs,
                                  dto.finished,
                                  dto.manifestType,
                                  dto.estimatedBytes );
    }

    /**
     * localUrl must be non-null. Null or empty arrays and an empty localUrl
     * become null.
     */
    static Download toJobModel( DownloadInfo model ) {
        if ( model == null )
            return null;

        // localBaseFolderPath must be non-null, because the File constructor throws
        // NullPointerException on a null path.
        Download download = new Download( model.downloadId,
                                          model.remoteUrl,
                                          new File( model.localBaseFolderPath ),
                                          model.mergeVideoTracks );

        download.setVideoTrackIndex(model.videoTrackIndex);
        // Empty index arrays are normalised to null here, while toJobDto stores whatever the
        // getters return.
        download.setAudioTrackIndices(model.audioTrackIndices == null || model.audioTrackIndices.length == 0 ? null : model.audioTrackIndices);
        download.setTextTrackIndices( model.textTrackIndices == null || model.textTrackIndices.length == 0 ? null : model.textTrackIndices);

        // Each array helper returns null for a null or empty array and keeps null elements as null
        // at their index.
        download.setAudioTracks(toAudioTracks(model.audioTracks));
        download.setTextTracks(toTextTracks(model.subtitles));
        download.setChunks(toSourceModels(model.segments));
        download.setLocalPath(!model.localUrl.isEmpty() ? model.localUrl : null);

        download.setVideoTracks(toVideoTracks(model.videoTracks));
        download.setVideoDownloadTracks(toRangeModels(model.videoStreams));
        download.setAudioDownloadTracks(toRangeModels(model.audioStreams));
        download.setTextDownloadTracksArray(toRangeModels(model.textStreams));

        // drm is checked first, so a record with both slots set is read as a plain
        // DrmConfiguration. toJobDto only ever fills one slot.
        if (model.drm != null)
            download.setContentInfo(toSecurityInfo(model.drm));
        else if (model.encryption != null)
            download.setContentInfo(toSdkMetadata(model.encryption));

        download.setState(model.state);
        download.setContentType(model.contentType);
        download.setTotalSize(model.size);
        download.setRequestHeaders(toHeaderBundle(model.headers));
        download.setQueryParams(toBundle(model.params));

        return download;
    }

    /**
     * Reverse of toJobModel. getLocalBaseFolder must be non-null. A null local URL leaves localUrl
     * at its DTO default, which toJobModel then needs to be non-null.
     */
    static DownloadInfo toJobDto( Download model ) {
        if ( model == null )
            return null;

        DownloadInfo mediaDTO = new DownloadInfo();

        mediaDTO.downloadId = model.getDownloadId();

        mediaDTO.remoteUrl = model.getRemoteUrl();
        // toJobModel rebuilds the File from localBaseFolderPath.
        mediaDTO.localBaseFolderPath = model.getLocalBaseFolder().getAbsolutePath();

        if ( model.getLocalUrl() != null )
            mediaDTO.localUrl = model.getLocalUrl();

        mediaDTO.audioTracks = toAudioDtos(model.getAudioTracks());
        mediaDTO.subtitles = toTextDtos(model.getTextTracks());
        mediaDTO.videoTracks = toVideoDtos(model.getVideoTracks());

        mediaDTO.videoStreams = toRangeDtos(model.getVideoDownloadTracks());
        mediaDTO.audioStreams = toRangeDtos(model.getAudioDownloadTracks());
        mediaDTO.textStreams = toRangeDtos(model.getTextDownloadTracks());

        mediaDTO.videoTrackIndex = model.getVideoTrackIndex();
        mediaDTO.audioTrackIndices = model.getAudioTrackIndices();
        mediaDTO.textTrackIndices = model.getTextTrackIndices();

        mediaDTO.segments = toSourceDtos(model.getChunks());

        mediaDTO.state = model.getState();
        mediaDTO.contentType = model.getContentType();
        mediaDTO.size = model.getTotalSize();
        mediaDTO.mergeVideoTracks = model.isMergeVideoTracks();

        if (model.getContentInfo() != null) {
            DrmConfiguration contentInfo = model.getContentInfo();
            // The subclass check must run first: a DrmTodayConfiguration is also a
            // DrmConfiguration, and toSecurityDto would drop its extra fields.
            if (contentInfo instanceof DrmTodayConfiguration)
                mediaDTO.encryption = toMetadataDto((DrmTodayConfiguration) contentInfo);
            else
                mediaDTO.drm = toSecurityDto(contentInfo);
        }

        // A null bundle is stored as null.
        mediaDTO.headers = toEntries(model.getRequestHeaders());
        mediaDTO.params = toValueEntries(model.getQueryParams());

        return mediaDTO;
    }

    /**
     * Null or empty input gives null. Each element goes through toRangeDto at the same index.
     */
    private static DownloadStats[] toRangeDtos( TrackDownload[] models ) {
        if ( models == null || models.length == 0 )
            return null;

        DownloadStats[] rangeDTOs = new DownloadStats[ models.length ];
        for ( int i = 0; i < rangeDTOs.length; i++ )
            rangeDTOs[i] = toRangeDto(models[i]);

        return rangeDTOs;

    }

    /**
     * Same shape as toRangeDtos, using toVideoTrack for each element.
     */
    private static VideoQuality[] toVideoTracks( DownloadMessage[] dtos ) {
        if ( dtos == null || dtos.length == 0 )
            return null;

        VideoQuality[] videoTracks = new VideoQuality[ dtos.length ];
        for ( int i = 0; i < videoTracks.length; i++ )
            videoTracks[i] = toVideoTrack(dtos[i]);

        return videoTracks;

    }

    /**
     * Used by toJobDto for subtitles. A null or empty array gives null.
     */
    static TrackDescriptor[] toTextDtos( SubtitleTrack[] models ) {
        if ( models == null || models.length == 0 )
            return null;

        TrackDescriptor[] textTrackDTOs = new TrackDescriptor[ models.length ];
        for ( int i = 0; i < textTrackDTOs.length; i++ )
            textTrackDTOs[i] = toTextDto(models[i]);

        return textTrackDTOs;

    }

    /**
     * Mirrors toVideoTracks in the write direction.
     */
    private static DownloadMessage[] toVideoDtos( VideoQuality[] models ) {
        if ( models == null || models.length == 0 )
            return null;

        DownloadMessage[] videoTrackDTOs = new DownloadMessage[ models.length ];
        for ( int i = 0; i < videoTrackDTOs.length; i++ )
            videoTrackDTOs[i] = toVideoDto(models[i]);

        return videoTrackDTOs;

    }

    /**
     * Used by toJobModel for all three per-type range arrays.
     */
    private static TrackDownload[] toRangeModels( DownloadStats[] dtos ) {
        if ( dtos == null || dtos.length == 0 )
            return null;

        TrackDownload[] models = new TrackDownload[ dtos.length ];
        for ( int i = 0; i < models.length; i++ )
            models[i] = toRangeModel(dtos[i]);

        return models;
    }

    /**
     * Maps the stored chunk list. Null or empty gives null.
     */
    static DownloadChunk[] toSourceModels( DownloadStatus[] dtos ) {
        if ( dtos == null || dtos.length == 0 )
            return null;

        DownloadChunk[] models = new DownloadChunk[ dtos.length ];
        for ( int i = 0; i < models.length; i++ )
            models[i] = toSourceModel(dtos[i]);

        return models;
    }

    /**
     * Mirrors toSourceModels. Each chunk goes through toSourceDto.
     */
    static DownloadStatus[] toSourceDtos( DownloadChunk[] models ) {
        if ( models == null || models.length == 0 )
            return null;

        DownloadStatus[] dtos = new DownloadStatus[ models.length ];
        for ( int i = 0; i < dtos.length; i++ )
            dtos[i] = toSourceDto(models[i]);

        return dtos;
    }

    /**
     * Reverse of toSourceDto. dto.uri must hold a URI string.
     */
    static DownloadChunk toSourceModel( DownloadStatus dto ) {
        if ( dto == null )
            return null;

        // Progress, file path, chunk and track index and the completed flag are not constructor
        // arguments, so they are copied after construction. toSourceDto writes the same twelve
        // fields.
        DownloadChunk model = new DownloadChunk(Uri.parse(dto.uri), dto.mediaType, dto.chunkType,
                                                    dto.startTimeUs, dto.endTimeUs,
                                                    dto.position, dto.length);

        model.downloadedBytes = dto.downloadedBytes;
        model.filePath = dto.filePath;
        model.chunkIndex = dto.chunkIndex;
        model.trackIndex = dto.trackIndex;
        model.completed = dto.completed;

        return model;
    }

    static DownloadStatus toSourceDto( DownloadChunk model ) {
        if ( model == null )
            return null;

        DownloadStatus dto = new DownloadStatus();

        // model.uri must be non-null. Its string form is stored and rebuilt by Uri.parse in
        // toSourceModel.
        dto.uri = model.uri.toString();
        dto.mediaType = model.mediaType;
        dto.chunkType = model.chunkType;
        dto.startTimeUs = model.startTimeUs;
        dto.endTimeUs = model.endTimeUs;
        dto.position = model.position;
        dto.length = model.length;
        dto.downloadedBytes = model.downloadedBytes;
        dto.filePath = model.filePath;
        dto.chunkIndex = model.chunkIndex;
        dto.trackIndex = model.trackIndex;
        dto.completed = model.completed;

        return dto;
    }

    /**
     * encodedTrackIndex is either a TrackIdCodec-packed value or a bare group index.
     */
    private static void applyTrackIndices( BaseTrack track, int encodedTrackIndex ) {
        int trackIndex = TrackIdCodec.getTrackIndex( encodedTrackIndex );
        int groupIndex = TrackIdCodec.getTrackGroupIndex( encodedTrackIndex );

        // A value without encoded indices is taken as a plain group index
        final boolean notEncoded = trackIndex == -1 && groupIndex == -1;
        // For example, if a stored 3 decodes to -1 for both indices, the track gets track index 0
        // and group index 3. Any other decoding is applied as it is.
        if ( notEncoded ) {
            track.setTrackIndex( 0 );
            track.setGroupIndex( encodedTrackIndex );
        } else {
            track.setTrackIndex( trackIndex );
            track.setGroupIndex( groupIndex );
        }
    }

    /**
     * Used by toJobModel for the stored audio tracks.
     */
    static AudioTrack[] toAudioTracks( SegmentInfo[] dtos ) {
        if ( dtos == null || dtos.length == 0 )
            return null;

        AudioTrack[] audioTracks = new AudioTrack[ dtos.length ];
        for ( int i = 0; i < audioTracks.length; i++ )
            audioTracks[i] = toAudioTrack(dtos[i]);

        return audioTracks;
    }

    /**
     * Used by toJobModel for the stored subtitles.
     */
    static SubtitleTrack[] toTextTracks( TrackDescriptor[] dtos ) {
        if ( dtos == null || dtos.length == 0 )
            return null;

        SubtitleTrack[] textTracks = new SubtitleTrack[ dtos.length ];
        for ( int i = 0; i < textTracks.length; i++ )
            textTracks[i] = toTextTrack(dtos[i]);

        return textTracks;
    }

    /**
     * Each audio property goes into the DTO field of its name, and toAudioTrack must read the same
     * fields. Null values leave the DTO field at its default.
     */
    static SegmentInfo toAudioDto( AudioTrack model ) {
        if ( model == null )
            return null;

        SegmentInfo audioTrackDTO = new SegmentInfo();
        audioTrackDTO.formatIndex = model.getFormatIndex();
        audioTrackDTO.bitrate = model.getBitrate();
        audioTrackDTO.durationUs = model.getDurationUs();
        audioTrackDTO.channelCount = model.getChannelCount();
        // toAudioTrack reads sampleRate back through an int cast.
        audioTrackDTO.sampleRate = model.getSampleRate();

        if ( model.getLanguage() != null )
            audioTrackDTO.language = model.getLanguage();

        if ( model.getCodec() != null )
            audioTrackDTO.codec = model.getCodec();

        if ( model.getMimeType() != null )
            audioTrackDTO.mimeType = model.getMimeType();

        if ( model.getName() != null )
            audioTrackDTO.name = model.getName();

        if ( model.getId() != null )
            audioTrackDTO.id = model.getId();

        // Track index is passed first and group index second; applyTrackIndices splits the value
        // in toAudioTrack.
        audioTrackDTO.encodedTrackIndex = TrackIdCodec.encodeTrack( model.getTrackIndex(), model.getGroupIndex() );

        return audioTrackDTO;
    }

    /**
     * Used by toJobDto. A null or empty array gives null.
     */
    static SegmentInfo[] toAudioDtos( AudioTrack[] models ) {
        if ( models == null || models.length == 0 )
            return null;

        SegmentInfo[] audioTrackDTOs = new SegmentInfo[ models.length ];
        for ( int i = 0; i < audioTrackDTOs.length; i++ )
            audioTrackDTOs[i] = toAudioDto(models[i]);

        return audioTrackDTOs;
    }

    /**
     * A null bundle gives null. The array is sized to the bundle, so keys whose value is not a
     * non-null String leave null slots at the end.
     */
    private static DownloadInfo.Header[] toEntries( Bundle requestHeaders ) {
        if ( requestHeaders == null )
            return null;

        // The array is filled only up to i. For example, three keys where one holds an int give
        // two entries followed by one null, which toHeaderBundle then skips.
        DownloadInfo.Header[] requestHeaderEntries = new DownloadInfo.Header[ requestHeaders.size() ];
        int i = 0;
        for ( String key : requestHeaders.keySet() ) {
            String value = requestHeaders.getString( key );
            if ( value != null ) {
                DownloadInfo.Header entry = new DownloadInfo.Header();
                entry.key = key;
                entry.value = value;
                requestHeaderEntries[ i++ ] = entry;
            }
        }

        return requestHeaderEntries;
    }

    /**
     * Follows the same rules as toEntries, for query parameters.
     */
    private static DownloadInfo.Param[] toValueEntries( Bundle queryParams ) {
        if ( queryParams == null )
            return null;

        // Sized to the bundle like toEntries, so skipped keys leave trailing nulls that toBundle
        // ignores.
        DownloadInfo.Param[] queryParamEntries = new DownloadInfo.Param[ queryParams.size() ];
        int i = 0;
        for ( String key : queryParams.keySet() ) {
            String value = queryParams.getString( key );
            if ( value != null ) {
                DownloadInfo.Param entry = new DownloadInfo.Param();
                entry.key = key;
                entry.value = value;
                queryParamEntries[ i++ ] = entry;
            }
        }

        return queryParamEntries;
    }
}
