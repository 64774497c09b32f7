// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

/**
 * Video renderer on MediaCodec. As a stand-in it decodes nothing (see {@link MediaCodecRenderer});
 * it keeps the surface it is sent, reports enable/disable and format changes to its listener, and
 * computes codec limits and codec formats for a format.
 */
public class MediaCodecVideoRenderer extends MediaCodecRenderer {

    /** The largest sizes and input size a codec must be configured for. */
    protected static final class CodecMaxValues {
        public final int width;
        public final int height;
        public final int inputSize;

        public CodecMaxValues(int width, int height, int inputSize) {
            this.width = width;
            this.height = height;
            this.inputSize = inputSize;
        }
    }

    @Nullable private final Handler eventHandler;
    @Nullable private final VideoRendererEventListener eventListener;
    @Nullable private Surface surface;

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys,
            @Nullable Handler eventHandler, @Nullable VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        // Context, allowedJoiningTimeMs and maxDroppedFramesToNotify are ignored here; ExoPlayer
        // uses them for frame timing, joining and dropped-frame reports.
        super(C.TRACK_TYPE_VIDEO, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        if (!MimeTypes.isVideo(format.sampleMimeType)) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        // No secure decoder is sought for protected content here, unlike ExoPlayer, so an empty
        // list always gives FORMAT_UNSUPPORTED_SUBTYPE.
        List<MediaCodecInfo> decoderInfos = getDecoderInfos(mediaCodecSelector, format);
        if (decoderInfos.isEmpty()) {
            return FORMAT_UNSUPPORTED_SUBTYPE;
        }
        if (!supportsFormatDrm(drmSessionManager, format)) {
            return FORMAT_UNSUPPORTED_DRM;
        }
        MediaCodecInfo decoderInfo = decoderInfos.get(0);
        int formatSupport = decoderInfo.isCodecSupported(format) ? FORMAT_HANDLED : FORMAT_EXCEEDS_CAPABILITIES;
        int adaptiveSupport = decoderInfo.adaptive ? ADAPTIVE_SEAMLESS : ADAPTIVE_NOT_SEAMLESS;
        int tunnelingSupport = decoderInfo.tunneling ? TUNNELING_SUPPORTED : TUNNELING_NOT_SUPPORTED;
        return adaptiveSupport | tunnelingSupport | formatSupport;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
        // Only the surface is stored, and other messages are dropped rather than passed to the
        // superclass; ExoPlayer also sets the surface on the codec.
        if (messageType == C.MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        super.onEnabled(joining);
        final com.google.android.exoplayer2.decoder.DecoderCounters counters = decoderCounters;
        postEvent(eventHandler, eventListener, () -> eventListener.onVideoEnabled(counters));
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        final com.google.android.exoplayer2.decoder.DecoderCounters counters = decoderCounters;
        counters.ensureUpdated();
        postEvent(eventHandler, eventListener, () -> eventListener.onVideoDisabled(counters));
    }

    @Override
    protected void onInputFormatChanged(final Format newFormat) throws ExoPlaybackException {
        super.onInputFormatChanged(newFormat);
        postEvent(eventHandler, eventListener, () -> {
            eventListener.onVideoInputFormatChanged(newFormat);
            if (newFormat.width != Format.NO_VALUE && newFormat.height != Format.NO_VALUE) {
                // Size comes from the input format here; ExoPlayer reports it once the codec's
                // output format is known.
                eventListener.onVideoSizeChanged(newFormat.width, newFormat.height, newFormat.rotationDegrees,
                        newFormat.pixelWidthHeightRatio);
            }
        });
    }

    /**
     * A codec can be kept when the MIME type and rotation stay the same and the new size fits: any
     * size for an adaptive codec, else the same size. It needs reconfiguration when the
     * initialization data differs.
     */
    @Override
    protected int canKeepCodec(MediaCodec codec, MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        boolean sameMime = Util.areEqual(oldFormat.sampleMimeType, newFormat.sampleMimeType);
        boolean sizeFits = codecInfo.adaptive
                || (oldFormat.width == newFormat.width && oldFormat.height == newFormat.height);
        // Unlike ExoPlayer, the new size and input size are not checked against the codec's
        // maximum values.
        if (!sameMime || oldFormat.rotationDegrees != newFormat.rotationDegrees || !sizeFits) {
            return KEEP_CODEC_RESULT_NO;
        }
        boolean sameInitData = oldFormat.initializationData.size() == newFormat.initializationData.size();
        for (int i = 0; sameInitData && i < oldFormat.initializationData.size(); i++) {
            sameInitData = java.util.Arrays.equals(oldFormat.initializationData.get(i),
                    newFormat.initializationData.get(i));
        }
        return sameInitData ? KEEP_CODEC_RESULT_YES_WITHOUT_RECONFIGURATION : KEEP_CODEC_RESULT_YES_WITH_RECONFIGURATION;
    }

    /**
     * The largest width, height and input size among the stream's formats that the codec may
     * switch to (all of them for an adaptive codec, else the format itself).
     */
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) {
        int maxWidth = format.width;
        int maxHeight = format.height;
        int maxInputSize = getMaxInputSize(format);
        if (codecInfo.adaptive && streamFormats != null) {
            for (Format streamFormat : streamFormats) {
                if (Util.areEqual(streamFormat.sampleMimeType, format.sampleMimeType)) {
                    maxWidth = Math.max(maxWidth, streamFormat.width);
                    maxHeight = Math.max(maxHeight, streamFormat.height);
                    maxInputSize = Math.max(maxInputSize, getMaxInputSize(streamFormat));
                }
            }
        }
        return new CodecMaxValues(maxWidth, maxHeight, maxInputSize);
    }

    /**
     * The MediaFormat a codec is configured with for the format: MIME type, size, frame rate,
     * rotation, codec-specific data, the maximum values, operating rate and tunneling.
     */
    protected MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues,
            float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, codecMimeType);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, format.width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, format.height);
        if (format.frameRate != Format.NO_VALUE) {
            mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, format.frameRate);
        }
        if (format.rotationDegrees != 0) {
            mediaFormat.setInteger(MediaFormat.KEY_ROTATION, format.rotationDegrees);
        }
        for (int i = 0; i < format.initializationData.size(); i++) {
            mediaFormat.setByteBuffer("csd-" + i, java.nio.ByteBuffer.wrap(format.initializationData.get(i)));
        }
        if (codecMaxValues.width != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, codecMaxValues.width);
        }
        if (codecMaxValues.height != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, codecMaxValues.height);
        }
        if (codecMaxValues.inputSize != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, codecMaxValues.inputSize);
        }
        if (Util.SDK_INT >= 23) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
            if (codecOperatingRate > 0) {
                mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, codecOperatingRate);
            }
        }
        if (deviceNeedsNoPostProcessWorkaround) {
            mediaFormat.setInteger("no-post-process", 1);
            mediaFormat.setInteger("auto-frc", 0);
        }
        if (tunnelingAudioSessionId != C.AUDIO_SESSION_ID_UNSET) {
            mediaFormat.setFeatureEnabled(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
            mediaFormat.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, tunnelingAudioSessionId);
        }
        // The format's color info is not written here; ExoPlayer adds it to the MediaFormat.
        return mediaFormat;
    }

    /**
     * Whether a placeholder surface is used when no surface is set: from API 23, for a
     * non-tunneling decoder that is not secure.
     */
    protected boolean shouldUseDummySurface(MediaCodecInfo codecInfo) {
        // ExoPlayer also allows secure decoders when a secure placeholder surface exists.
        return Util.SDK_INT >= 23 && !codecInfo.tunneling && !codecInfo.secure;
    }

    /** The input size a codec needs for a format: its own, or one frame's worth of YUV 4:2:0. */
    private static int getMaxInputSize(Format format) {
        if (format.maxInputSize != Format.NO_VALUE) {
            // ExoPlayer adds the initialization data sizes to this value.
            return format.maxInputSize;
        }
        if (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) {
            return Format.NO_VALUE;
        }
        // Compressed frames are assumed to be at most half the raw 4:2:0 size.
        return (format.width * format.height * 3) / 4;
    }
}
