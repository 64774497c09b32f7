/*
 * Carries a MediaCodec crypto exception to the renderer's event listener; posting the runnable to
 * a handler makes the callback run on that handler's thread.
 */
package com.branovex.sdk.oma;

import android.media.MediaCodec;

/**
 * When run, reports a codec crypto error to the renderer's event listener.
 */
class CryptoErrorNotifier implements Runnable {
    final OmaMediaTrackRenderer renderer;
    final MediaCodec.CryptoException exception;

    CryptoErrorNotifier(OmaMediaTrackRenderer renderer, MediaCodec.CryptoException exception) {
        this.renderer = renderer;
        this.exception = exception;
    }

    @Override public void run() {
        // The listener is read from the renderer when run, not when created.
        renderer.eventListener.onCryptoError(exception);
    }
}
