/*
 * Declares the video playback events client code can observe: renderer enable and disable with
 * decoder counters, decoder setup timing, input format changes, dropped frame counts and the first
 * rendered frame with its surface.
 */
package com.branovex.android.player;

import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface VideoListener {

    // Duplicates of com.google.android.exoplayer2.video.VideoRendererEventListener.

    void onVideoEnabled(DecoderCounters counters);

    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                   long initializationDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onDroppedFrames(int count, long elapsedMs);

    void onVideoDisabled(DecoderCounters counters);

    void onRenderedFirstFrame(Surface surface);
}
