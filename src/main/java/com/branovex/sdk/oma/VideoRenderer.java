/*
 * Video side of the OMA renderers. A surface message swaps the surface and rebuilds the codec, and
 * a codec is wanted only while a valid surface is set. processOutputBuffer compares each buffer's
 * presentation time with the playback position, corrected for the time spent since the render loop
 * began, and then drops the frame, schedules it on the codec or keeps it. Dropped frames build up
 * between start and stop and are reported in batches. First-frame, size and drop events are posted
 * to the event handler. While joining, the renderer counts as ready for a set time after it is
 * enabled.
 */
package com.branovex.sdk.oma;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.branovex.android.player.VideoEventForwarder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

/**
 * OMA video renderer: decodes through the native codec wrapper onto the surface the player sets,
 * releases each output buffer at its presentation time, drops late frames and reports the first
 * frame, size changes and dropped frames to the video listener.
 */
class VideoRenderer extends OmaMediaTrackRenderer {

    /** A frame later than this (30 ms) is dropped rather than shown. */
    private static final long LATE_THRESHOLD_US = -30000;
    /** A frame is handed to the codec for timed release when it is due within 50 ms. */
    private static final long EARLY_THRESHOLD_US = 50000;

    private final int videoScalingMode;
    private final long allowedJoiningTimeMs;
    private final int maxDroppedFrameCountToNotify;
    final VideoEventForwarder videoEventListener;

    /**
     * A null or invalid surface keeps shouldInitCodec false.
     */
    private Surface surface;
    /**
     * False after a surface change or a position reset, so the next frame is shown immediately and
     * announced again.
     */
    private boolean renderedFirstFrame;
    /**
     * Elapsed-realtime deadline in milliseconds, or C.TIME_UNSET when not joining.
     */
    private long joiningDeadlineMs;
    /**
     * Drops since the last report; droppedFrameAccumulationStartTimeMs marks the start of that
     * window.
     */
    private int droppedFrameCount;
    private long droppedFrameAccumulationStartTimeMs;
    /**
     * Rotation from the latest input format, forwarded with each size-change event.
     */
    private int unappliedRotationDegrees;
    /**
     * Pixel aspect from the latest input format; 1 means square pixels.
     */
    private float pixelWidthHeightRatio = 1f;

    /**
     * @param videoScalingMode         the MediaCodec video scaling mode set on each codec
     * @param allowedJoiningTimeMs     how long the renderer counts as ready while joining
     * @param maxDroppedFrameCountToNotify dropped frames are reported once this many gathered
     */
    VideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, int videoScalingMode,
                  long allowedJoiningTimeMs, OmaDrmSessionManager drmSessionManager,
                  boolean playClearSamplesWithoutKeys, Handler eventHandler,
                  VideoEventForwarder eventListener, int maxDroppedFrameCountToNotify) {
        super(C.TRACK_TYPE_VIDEO, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys,
                eventHandler, eventListener);
        this.videoScalingMode = videoScalingMode;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
        this.videoEventListener = eventListener;
        // No joining period until onEnabled sets a deadline.
        joiningDeadlineMs = C.TIME_UNSET;
    }

    @Override
    public void handleMessage(int what, Object object) throws ExoPlaybackException {
        if (what == C.MSG_SET_SURFACE) {
            setSurface((Surface) object);
        } else {
            super.handleMessage(what, object);
        }
    }

    /**
     * A new surface needs a new codec: the current one is released and, with a surface, created
     * again.
     */
    private void setSurface(Surface surface) throws ExoPlaybackException {
        // The same surface, including null again, changes nothing and keeps the codec.
        if (this.surface == surface) {
            return;
        }
        this.surface = surface;
        renderedFirstFrame = false;
        // While disabled, only the reference and the first-frame flag change.
        if (getState() != STATE_DISABLED) {
            releaseCodec();
            maybeInitCodec();
        }
    }

    @Override
    protected boolean shouldInitCodec() {
        // Adds the surface condition to the base checks, so a codec is wanted only with a valid
        // surface.
        return super.shouldInitCodec() && surface != null && surface.isValid();
    }

    @Override
    protected void configureCodec(MediaCodecInfo codecInfo, MediaFormat format) {
        // Decoded frames are rendered onto the current surface, and the configured scaling mode is
        // applied to each new codec.
        codec_configure(format, surface, null, 0);
        codec_setVideoScalingMode(videoScalingMode);
    }

    @Override
    protected boolean canReuseCodec(boolean codecAdaptive, Format oldFormat, Format newFormat) {
        // Reuse needs the same sample mime; a non-adaptive codec also needs the same size, so a
        // switch from 1280x720 to 1920x1080 forces a new codec unless the codec is adaptive.
        return newFormat.sampleMimeType.equals(oldFormat.sampleMimeType)
                && (codecAdaptive || (oldFormat.width == newFormat.width && oldFormat.height == newFormat.height));
    }

    @Override
    protected void onInputFormatChanged(Format newFormat) throws ExoPlaybackException {
        super.onInputFormatChanged(newFormat);
        // Stored for the next output format change, which reports them together with the decoded
        // size.
        unappliedRotationDegrees = newFormat.rotationDegrees;
        pixelWidthHeightRatio = newFormat.pixelWidthHeightRatio;
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        super.onEnabled(joining);
        // Joining with 5000 ms allowed at elapsed time 100000 sets the deadline to 105000; not
        // joining, or a zero allowance, leaves no deadline.
        joiningDeadlineMs = joining && allowedJoiningTimeMs > 0
                ? SystemClock.elapsedRealtime() + allowedJoiningTimeMs : C.TIME_UNSET;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        super.onPositionReset(positionUs, joining);
        // After a seek the next frame is shown at once, and the first-frame event fires again.
        renderedFirstFrame = false;
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        // The drop-count window restarts with each start.
        droppedFrameCount = 0;
        droppedFrameAccumulationStartTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onStopped() {
        // Stopping ends any joining period and flushes the pending drop count.
        joiningDeadlineMs = C.TIME_UNSET;
        maybeNotifyDroppedFrames();
        super.onStopped();
    }

    /**
     * While joining, the renderer counts as ready until the joining deadline passes.
     */
    @Override
    public boolean isReady() {
        if (super.isReady()) {
            // Once the base is ready, the joining period is cleared.
            joiningDeadlineMs = C.TIME_UNSET;
            return true;
        }
        if (joiningDeadlineMs == C.TIME_UNSET) {
            return false;
        }
        // Still before the deadline, so the renderer reports ready even though the base is not.
        if (SystemClock.elapsedRealtime() < joiningDeadlineMs) {
            return true;
        }
        // Once the deadline has passed it is cleared, so later calls return the base state
        // directly.
        joiningDeadlineMs = C.TIME_UNSET;
        return false;
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat outputFormat) {
        // The size comes from the decoder output, while rotation and aspect come from the input
        // format.
        int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (eventHandler != null && videoEventListener != null) {
            eventHandler.post(new VideoSizeChangedNotifier(this, width, height, unappliedRotationDegrees,
                    pixelWidthHeightRatio));
        }
    }

    /**
     * The first frame is shown at once; later ones only while started, at their presentation
     * time. A frame more than 30 ms late is dropped.
     */
    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                                          MediaCodec.BufferInfo bufferInfo, int bufferIndex,
                                          boolean shouldSkip) throws ExoPlaybackException {
        if (shouldSkip) {
            codec_releaseOutputBuffer(bufferIndex, false);
            decoderCounters.skippedOutputBufferCount++;
            return true;
        }
        // The first frame is rendered whatever the timing or state, so a paused player still shows
        // an image.
        if (!renderedFirstFrame) {
            codec_releaseOutputBuffer(bufferIndex, true);
            onFrameRendered();
            return true;
        }
        // While not started, later frames wait in the codec; false keeps the buffer.
        if (getState() != STATE_STARTED) {
            return false;
        }
        // elapsedRealtimeUs marks the start of the render loop; the gap since then corrects
        // positionUs.
        long elapsedSinceStartOfLoopUs = SystemClock.elapsedRealtime() * 1000 - elapsedRealtimeUs;
        // Presentation 1040000 at position 1000000 with 5000 spent since the loop start gives
        // 35000, under 50 ms, so the frame is scheduled.
        long earlyUs = bufferInfo.presentationTimeUs - positionUs - elapsedSinceStartOfLoopUs;
        // Presentation 1000000 at position 1040000 gives -40000, below -30000, so the frame is
        // dropped.
        if (earlyUs < LATE_THRESHOLD_US) {
            codec_releaseOutputBuffer(bufferIndex, false);
            decoderCounters.droppedBufferCount++;
            droppedFrameCount++;
            // Reporting resets the count, so each time the batch reaches the limit a report is
            // sent.
            if (droppedFrameCount == maxDroppedFrameCountToNotify) {
                maybeNotifyDroppedFrames();
            }
            return true;
        }
        if (earlyUs < EARLY_THRESHOLD_US) {
            // The target time is System.nanoTime plus earlyUs converted to nanoseconds, so the
            // codec shows the frame when it is due.
            codec_releaseOutputBufferTime(bufferIndex, System.nanoTime() + earlyUs * 1000);
            onFrameRendered();
            return true;
        }
        // A frame more than 50 ms early stays in the codec and is offered again on a later loop.
        return false;
    }

    /**
     * Counts every shown frame, and posts the first-frame event once per surface change or reset.
     */
    private void onFrameRendered() {
        decoderCounters.renderedOutputBufferCount++;
        if (!renderedFirstFrame) {
            renderedFirstFrame = true;
            if (eventHandler != null && videoEventListener != null) {
                eventHandler.post(new FirstFrameNotifier(this, surface));
            }
        }
    }

    private void maybeNotifyDroppedFrames() {
        // Nothing is posted when no frames were dropped or no listener is set; the count then
        // keeps growing.
        if (droppedFrameCount > 0 && eventHandler != null && videoEventListener != null) {
            long now = SystemClock.elapsedRealtime();
            // Copied into finals so the posted lambda reports the values from this moment, not
            // after the reset below.
            final int count = droppedFrameCount;
            final long elapsedMs = now - droppedFrameAccumulationStartTimeMs;
            eventHandler.post(() -> videoEventListener.onDroppedFrames(count, elapsedMs));
            droppedFrameCount = 0;
            droppedFrameAccumulationStartTimeMs = now;
        }
    }

    /**
     * Handled when a decoder exists for the video MIME type; exceeding when it does not support
     * the format's profile and level.
     */
    @Override
    protected int getFormatSupport(MediaCodecSelector mediaCodecSelector, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        if (!MimeTypes.isVideo(format.sampleMimeType)) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        List<MediaCodecInfo> decoderInfos = getDecoderInfos(mediaCodecSelector, format, false);
        if (decoderInfos.isEmpty()) {
            return FORMAT_UNSUPPORTED_SUBTYPE;
        }
        // Only the first decoder found decides support and adaptation.
        MediaCodecInfo decoderInfo = decoderInfos.get(0);
        // Seamless adaptation is reported only when that decoder is adaptive.
        int adaptiveSupport = decoderInfo.adaptive ? ADAPTIVE_SEAMLESS : ADAPTIVE_NOT_SEAMLESS;
        return (decoderInfo.isCodecSupported(format) ? FORMAT_HANDLED : FORMAT_EXCEEDS_CAPABILITIES) | adaptiveSupport;
    }
}
