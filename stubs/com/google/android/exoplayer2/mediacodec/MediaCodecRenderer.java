// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import java.util.List;

/**
 * Base of the MediaCodec renderers. This stand-in decodes nothing: it reads the samples of its
 * stream up to the playback position, counts them, and reports format changes to
 * {@link #onInputFormatChanged(Format)}. It keeps what it is told (selector, DRM manager, the
 * feed-yield switch). For a format with DRM data it acquires a session from the DRM manager, reads
 * no samples until the session has its keys, and fails with the session's error.
 */
public abstract class MediaCodecRenderer extends BaseRenderer {

    /** Thrown when no decoder could be set up for a format. */
    public static class DecoderInitializationException extends Exception {

        /** The MIME type that no decoder could be set up for. */
        @Nullable public final String mimeType;
        /** Whether a secure decoder was needed. */
        public final boolean secureDecoderRequired;
        /** The decoder that failed, or null when none was found. */
        @Nullable public final MediaCodecInfo codecInfo;
        /** A negative reason code when no decoder was tried, else 0. */
        public final int errorCode;

        public DecoderInitializationException(Format format, @Nullable Throwable cause, boolean secureDecoderRequired,
                int errorCode) {
            super("Decoder init failed: [" + errorCode + "], " + format, cause);
            this.mimeType = format == null ? null : format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = null;
            this.errorCode = errorCode;
        }

        public DecoderInitializationException(Format format, @Nullable Throwable cause, boolean secureDecoderRequired,
                @Nullable MediaCodecInfo codecInfo) {
            super("Decoder init failed: " + (codecInfo == null ? null : codecInfo.name) + ", " + format, cause);
            this.mimeType = format == null ? null : format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
            this.errorCode = 0;
        }
    }

    /** The codec cannot be kept for the new format. */
    protected static final int KEEP_CODEC_RESULT_NO = 0;
    /** The codec can be kept after being reconfigured. */
    protected static final int KEEP_CODEC_RESULT_YES_WITH_RECONFIGURATION = 3;
    /** The codec can be kept as it is. */
    protected static final int KEEP_CODEC_RESULT_YES_WITHOUT_RECONFIGURATION = 2;

    private final MediaCodecSelector mediaCodecSelector;
    @Nullable private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private final boolean playClearSamplesWithoutKeys;
    private final FormatHolder formatHolder = new FormatHolder();
    private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    private final DecoderInputBuffer flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();

    /** Counts of this renderer's work. */
    protected DecoderCounters decoderCounters = new DecoderCounters();

    @Nullable private Format inputFormat;
    @Nullable private DrmSession<FrameworkMediaCrypto> drmSession;
    private boolean waitingForKeys;
    private boolean feedYieldEnabled;
    private boolean inputStreamEnded;
    private long lastSampleTimeUs = C.TIME_UNSET;

    public MediaCodecRenderer(int trackType, MediaCodecSelector mediaCodecSelector,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys) {
        super(trackType);
        this.mediaCodecSelector = mediaCodecSelector;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
    }

    /**
     * Whether feeding this renderer yields to the other renderers once it is ahead of them; this
     * build's switch, kept for the playback loop.
     */
    public void experimental_setFeedYieldEnabled(boolean enabled) {
        this.feedYieldEnabled = enabled;
    }

    @Override
    public final int supportsMixedMimeTypeAdaptation() {
        return ADAPTIVE_NOT_SEAMLESS;
    }

    @Override
    public final int supportsFormat(Format format) throws ExoPlaybackException {
        try {
            return supportsFormat(mediaCodecSelector, drmSessionManager, format);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw ExoPlaybackException.createForRenderer(e, getIndex(), format, FORMAT_HANDLED);
        }
    }

    /** The support of the format, from the decoders the selector offers. */
    protected abstract int supportsFormat(MediaCodecSelector mediaCodecSelector,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Format format)
            throws MediaCodecUtil.DecoderQueryException;

    /** Whether a codec configured for the old format can take the new one. */
    protected int canKeepCodec(MediaCodec codec, MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        return KEEP_CODEC_RESULT_NO;
    }

    /** Whether DRM data of the format can be handled by the given manager. */
    protected static boolean supportsFormatDrm(@Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            Format format) {
        if (format.drmInitData == null) {
            return true;
        }
        return drmSessionManager != null && drmSessionManager.canAcquireSession(format.drmInitData);
    }

    /**
     * The decoders the selector offers for the format; for DRM data, the plain ones when there is
     * no secure one.
     */
    protected static List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoderInfos = mediaCodecSelector.getDecoderInfos(format.sampleMimeType, format,
                format.drmInitData != null, false);
        if (format.drmInitData != null && decoderInfos.isEmpty()) {
            decoderInfos = mediaCodecSelector.getDecoderInfos(format.sampleMimeType, format, false, false);
        }
        return decoderInfos;
    }

    /** Posts an event for the listener to the handler, when both are set. */
    protected static void postEvent(@Nullable Handler eventHandler, @Nullable Object eventListener, Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        decoderCounters = new DecoderCounters();
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        inputStreamEnded = false;
        lastSampleTimeUs = C.TIME_UNSET;
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        if (drmSession != null) {
            drmSession.release();
            drmSession = null;
        }
    }

    /** Called when the format of the samples changes. */
    protected void onInputFormatChanged(Format newFormat) throws ExoPlaybackException {
        inputFormat = newFormat;
        // A session is acquired only while none is held, so a later format with other DRM data
        // keeps the first session. DRM data with no manager goes on without a session. ExoPlayer
        // swaps sessions when the DRM data changes and throws when media needing DRM has no
        // manager.
        if (newFormat.drmInitData != null && drmSessionManager != null && drmSession == null) {
            drmSession = drmSessionManager.acquireSession(Looper.myLooper(), newFormat.drmInitData);
        }
    }

    /** Whether samples must wait for the DRM session's keys; a failed session throws its error. */
    private boolean shouldWaitForKeys() throws ExoPlaybackException {
        if (drmSession == null) {
            return false;
        }
        int state = drmSession.getState();
        if (state == DrmSession.STATE_ERROR) {
            throw ExoPlaybackException.createForRenderer(drmSession.getError(), getIndex(), inputFormat, FORMAT_HANDLED);
        }
        // With playClearSamplesWithoutKeys set, this stops waiting for every sample, encrypted or
        // not; ExoPlayer skips the wait only for samples that are not encrypted.
        return state != DrmSession.STATE_OPENED_WITH_KEYS && !playClearSamplesWithoutKeys;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (inputStreamEnded) {
            return;
        }
        if (inputFormat == null) {
            flagsOnlyBuffer.clear();
            int result = readSource(formatHolder, flagsOnlyBuffer, true);
            if (result == C.RESULT_FORMAT_READ) {
                onInputFormatChanged(formatHolder.format);
            } else if (result == C.RESULT_BUFFER_READ && flagsOnlyBuffer.isEndOfStream()) {
                inputStreamEnded = true;
                return;
            } else {
                return;
            }
        }
        waitingForKeys = shouldWaitForKeys();
        if (waitingForKeys) {
            return;
        }
        // No decoder: the samples up to the position are read and dropped.
        while (lastSampleTimeUs == C.TIME_UNSET || lastSampleTimeUs <= positionUs) {
            buffer.clear();
            int result = readSource(formatHolder, buffer, false);
            if (result == C.RESULT_FORMAT_READ) {
                onInputFormatChanged(formatHolder.format);
            } else if (result == C.RESULT_BUFFER_READ) {
                if (buffer.isEndOfStream()) {
                    inputStreamEnded = true;
                    return;
                }
                // These counts come from samples read, not from decoder output: every sample that
                // is not decode-only counts as a rendered output buffer, where ExoPlayer counts
                // one only when decoded output is rendered.
                decoderCounters.inputBufferCount++;
                if (buffer.isDecodeOnly()) {
                    decoderCounters.skippedInputBufferCount++;
                } else {
                    decoderCounters.renderedOutputBufferCount++;
                }
                lastSampleTimeUs = buffer.timeUs;
            } else {
                return;
            }
        }
    }

    @Override
    public boolean isReady() {
        return inputFormat != null && !waitingForKeys && (inputStreamEnded || isSourceReady());
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded;
    }
}
