/*
 * Adapts ExoPlayer media source callbacks for one controller. Load lifecycle events go to its
 * event dispatcher, with track types converted by mapTrackType, and downstream format changes go
 * to the controller's audio or video format handlers. Period creation, release and reading-start
 * callbacks are accepted and dropped. Load errors caused by cancellation are filtered out before
 * they reach the dispatcher. For the default track type, the format is reduced to its video codecs
 * before it is reported as a video change.
 */
package com.branovex.android.player;

import com.branovex.android.network.CancelledLoadException;
import com.branovex.android.player.exceptions.HttpResponseIOException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

class MediaSourceEventForwarder implements MediaSourceEventListener {

    /**
     * The dispatcher is fetched from the controller on every callback rather than cached here.
     */
    private final PlayerController controller;

    MediaSourceEventForwarder(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onLoadStarted(int windowIndex,
                              MediaSource.MediaPeriodId mediaPeriodId,
                              LoadEventInfo loadEventInfo,
                              MediaLoadData mediaLoadData) {
        // Forwards the request, mapped track type, data type, selection reason, format, media time
        // range and attempt counters.
        controller.getEventDispatcher().notifyLoadStarted(loadEventInfo.dataSpec,
                mapTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs,
                mediaLoadData.mediaEndTimeMs,
                loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts);
    }

    @Override
    public void onLoadCompleted(int windowIndex,
                                MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData) {
        // Completed loads add the byte count, elapsed realtime and load duration to the fields
        // sent on start.
        controller.getEventDispatcher().notifyLoadCompleted(loadEventInfo.dataSpec,
                mapTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                loadEventInfo.bytesLoaded,
                mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs,
                mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs,
                loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts);
    }

    @Override
    public void onLoadCanceled(int windowIndex,
                               MediaSource.MediaPeriodId mediaPeriodId,
                               LoadEventInfo loadEventInfo,
                               MediaLoadData mediaLoadData) {
        // Carries the same fields as a completed load, including the bytes loaded before
        // cancellation.
        controller.getEventDispatcher().notifyLoadCanceled(loadEventInfo.dataSpec,
                mapTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                loadEventInfo.bytesLoaded,
                mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs,
                mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs,
                loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts);
    }

    @Override
    public void onLoadError(int windowIndex,
                            MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData,
                            IOException error,
                            boolean wasCanceled) {
        // Filtering is by exception type alone, so a CancelledLoadException never reaches
        // notifyLoadError.
        if (error instanceof CancelledLoadException) {
            // Cancelled loads are not reported to the client
            return;
        }

        // The wrapper receives ExoPlayer's raw track type, while the dispatcher call below
        // receives the mapped value.
        final HttpResponseIOException exception = new HttpResponseIOException(mediaLoadData.trackType, error);
        controller.getEventDispatcher().notifyLoadError(loadEventInfo.dataSpec,
                mapTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                loadEventInfo.bytesLoaded,
                mediaLoadData.trackSelectionReason,
                mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs,
                mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs,
                loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts,
                exception);
    }

    @Override
    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void onUpstreamDiscarded(int windowIndex,
                                    MediaSource.MediaPeriodId mediaPeriodId,
                                    MediaLoadData mediaLoadData) {
        // Reports the discarded media time range for the mapped track type.
        controller.getEventDispatcher().notifyUpstreamDiscarded(mapTrackType(mediaLoadData.trackType),
                mediaLoadData.mediaStartTimeMs,
                mediaLoadData.mediaEndTimeMs);
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex,
                                          MediaSource.MediaPeriodId mediaPeriodId,
                                          MediaLoadData mediaLoadData) {
        // Only the audio, video and default track types are handled, and any other type is
        // ignored. For audio and video the format is forwarded as it is, even when null.
        switch (mediaLoadData.trackType) {
            case C.TRACK_TYPE_AUDIO:
                controller.onAudioFormatChanged(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            case C.TRACK_TYPE_VIDEO:
                controller.onVideoFormatChanged(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            // The format is narrowed to its video codecs and reported as a video change; a null
            // format skips the report.
            case C.TRACK_TYPE_DEFAULT:
                if (mediaLoadData.trackFormat != null) {
                    final Format format = filterVideoCodecs(mediaLoadData.trackFormat);
                    controller.onVideoFormatChanged(format, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                }
                break;
        }
    }

    /**
     * Returns a video-only copy of the format when its codec list names at least one video codec,
     * and the format itself otherwise. Example: codecs "avc1.64001f, mp4a.40.2" split into two
     * entries, and only avc1.64001f maps to a video track. The copy therefore gets codecs
     * "avc1.64001f" and the MIME type that MimeTypes derives for it.
     */
    private Format filterVideoCodecs(Format format) {
        String codecs = format.codecs;

        String videoCodecs = null;
        if (codecs != null) {
            // The pattern splits on commas with any surrounding whitespace and on trailing
            // whitespace; split drops the trailing empty entries that the end-of-input match would
            // produce.
            String codecString[] = codecs.split("(\\s*,\\s*)|(\\s*$)");
            StringBuilder stringBuilder = new StringBuilder();
            for (String codec : codecString) {
                if (MimeTypes.getTrackTypeOfCodec(codec) == C.TRACK_TYPE_VIDEO) {
                    // Commas go only between kept entries, so no leading or trailing comma
                    // appears.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(codec);
                }
            }
            videoCodecs = stringBuilder.toString();
        }
        Format filtered = format;
        // A null codec list, or one with no video entries, leaves the original format untouched.
        if (videoCodecs != null && !videoCodecs.isEmpty()) {
            // Only the fields passed here carry over from the original, and everything else takes
            // the factory's defaults.
            filtered = Format.createVideoSampleFormat(
                    format.id,
                    MimeTypes.getMediaMimeType(videoCodecs),
                    videoCodecs,
                    format.bitrate,
                    format.maxInputSize,
                    format.width,
                    format.height,
                    format.frameRate,
                    format.initializationData,
                    format.drmInitData
            );
        }
        return filtered;
    }

    // Maps ExoPlayer track types to the player's own track type values
    private int mapTrackType(final int exoTrackType) {
        // Video maps to 0 ahead of audio at 1, so these values are not ExoPlayer's constants and
        // must not be mixed with them. Every other type, the default type included, maps to -1.
        switch (exoTrackType) {
            case C.TRACK_TYPE_AUDIO:
                return 1;
            case C.TRACK_TYPE_VIDEO:
                return 0;
            case C.TRACK_TYPE_TEXT:
                return 2;
            case C.TRACK_TYPE_METADATA:
                return 3;
            default:
                // Unknown track type
                return -1;
        }
    }
}
