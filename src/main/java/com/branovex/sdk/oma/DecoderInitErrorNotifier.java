/*
 * Carries a decoder initialization failure to the renderer's event listener; posting it to a
 * handler makes the callback happen on that handler's thread, with the exception captured when it
 * was created.
 */
package com.branovex.sdk.oma;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

/**
 * When run, reports a failed decoder initialisation to the renderer's event listener.
 */
class DecoderInitErrorNotifier implements Runnable {
    final OmaMediaTrackRenderer renderer;
    final MediaCodecRenderer.DecoderInitializationException exception;

    DecoderInitErrorNotifier(OmaMediaTrackRenderer renderer, MediaCodecRenderer.DecoderInitializationException exception) {
        this.renderer = renderer;
        this.exception = exception;
    }

    @Override public void run() {
        // The listener field is read at run time, not at construction.
        renderer.eventListener.onDecoderInitError(exception);
    }
}
