/*
 * Adapts ExoPlayer's audio renderer callbacks to the player's shared PlayerListeners. Each error
 * callback wraps the ExoPlayer exception in a BranovexPlayerException with a pair of numeric codes
 * and a message, then hands it to notifyError. Every other callback passes its arguments unchanged
 * to the matching notify method. The PlayerListeners reference is the only state.
 */
package com.branovex.android.player;

import android.media.MediaCodec;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

/**
 * ExoPlayer event listener that forwards audio events to our own listeners.
 */
public class AudioEventForwarder implements AudioRendererEventListener, CodecErrorListener {
    private final PlayerListeners player;

    public AudioEventForwarder(PlayerListeners player) {
        this.player = player;
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // The detail string joins the exception message and the crypto error code, so message "x"
        // with code 2 gives "x 2"; with no message the detail is null and the code is dropped.
        final BranovexPlayerException error = new BranovexPlayerException(
                2,
                4,
                "Error decrypting audio data", e, e.getMessage() != null ? e.getMessage() + " " + e.getErrorCode() : null);
        player.notifyError(error);
    }

    /**
     * Sink configuration and initialization failures share the same code pair and message, so
     * listeners cannot tell them apart by code; only the wrapped cause differs.
     */
    public void onConfigurationError(AudioSink.ConfigurationException e) {
        final BranovexPlayerException error = new BranovexPlayerException(
                2,
                1,
                "Error while initializing the audio track", e);
        player.notifyError(error);
    }

    public void onInitializationError(AudioSink.InitializationException e) {
        final BranovexPlayerException error = new BranovexPlayerException(
                2,
                1,
                "Error while initializing the audio track", e);
        player.notifyError(error);
    }

    /**
     * Write failures use first code 1, while the other audio errors in this class use 2.
     */
    public void onWriteError(AudioSink.WriteException e) {
        final BranovexPlayerException error = new BranovexPlayerException(
                1,
                2,
                "Error while writing data to the audio track", e);
        player.notifyError(error);
    }

    /**
     * Decoder setup failures get second code 2, apart from the sink's 1, while VideoEventForwarder
     * uses 5 for video decoder setup.
     */
    @Override
    public void onDecoderInitError(MediaCodecRenderer.DecoderInitializationException e) {
        final BranovexPlayerException error = new BranovexPlayerException(
                2,
                2,
                "Error while initializing the audio decoder", e);
        player.notifyError(error);
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        player.notifyAudioEnabled(counters);
    }

    @Override
    public void onAudioSessionId(int sessionId) {
        player.notifyAudioSessionId(sessionId);
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        player.notifyAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        player.notifyAudioInputFormatChanged(format);
    }

    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        player.notifyAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        player.notifyAudioDisabled(counters);
    }
}
