/*
 * Runnable that hands a captured audio sink write failure to the renderer's eventListener2 when it
 * runs, so the report can be executed on whichever thread runs it.
 */
package com.branovex.sdk.oma;

import com.google.android.exoplayer2.audio.AudioSink;

class AudioSinkErrorNotifier implements Runnable {
    final OmaMediaAudioTrackRenderer renderer;
    final AudioSink.WriteException exception;

    AudioSinkErrorNotifier(OmaMediaAudioTrackRenderer renderer, AudioSink.WriteException exception) {
        this.renderer = renderer;
        this.exception = exception;
    }

    @Override public void run() {
        renderer.eventListener2.onWriteError(exception);
    }
}
