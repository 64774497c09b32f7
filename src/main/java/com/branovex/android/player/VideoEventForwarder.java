/*
 * Adapts ExoPlayer's video renderer callbacks to the shared PlayerListeners. Decryption failures
 * and decoder setup failures become BranovexPlayerException objects passed to notifyError. Every
 * other callback is forwarded to the matching notify method.
 */
package com.branovex.android.player;

import android.media.MediaCodec;
import android.view.Surface;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * ExoPlayer event listener that forwards video events to our own listeners.
 */
public class VideoEventForwarder implements VideoRendererEventListener, CodecErrorListener {
    private final PlayerListeners player;

    public VideoEventForwarder(PlayerListeners player) {
        this.player = player;
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // First code 2 matches the audio errors, with second code 6 for video decryption against 4
        // for audio; the detail joins message and crypto error code, or is null when there is no
        // message.
        final BranovexPlayerException error = new BranovexPlayerException(
                2,
                6,
                "Error decrypting video data", e, e.getMessage() != null ? e.getMessage() + " " + e.getErrorCode() : null);
        player.notifyError(error);
    }

    @Override
    public void onDecoderInitError(MediaCodecRenderer.DecoderInitializationException e) {
        // Second code 5 marks video decoder setup, where the audio forwarder uses 2.
        final BranovexPlayerException error = new BranovexPlayerException(
                2,
                5,
                "Error while initializing the video decoder", e);
        player.notifyError(error);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        player.notifyDroppedFrames(count, elapsedMs);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        player.notifyRenderedFirstFrame(surface);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // unappliedRotationDegrees is not passed on, so listeners get only width, height and pixel
        // ratio; a 90 degree rotation that the renderer did not apply is not visible to them.
        player.notifyVideoSizeChanged(width, height, pixelWidthHeightRatio);
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        player.notifyVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        player.notifyVideoDisabled(counters);
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        player.notifyVideoEnabled(counters);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        player.notifyVideoInputFormatChanged(format);
    }
}
