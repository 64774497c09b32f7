/*
 * Empty implementations of every video listener callback, so a subclass overrides only the events
 * it handles.
 */
package com.branovex.android.player;

import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public abstract class VideoEventAdapter implements VideoListener {
    /**
     * VideoEnabledNotifier calls this method for each listener; it is ignored unless overridden.
     */
    @Override
    public void onVideoEnabled(DecoderCounters eventCounterCounters) {

    }

    @Override
    public void onVideoDecoderInitialized(String name, long timestampMs, long totalRenderTimeMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format videoFormat) {

    }

    /**
     * Dropped-frame reports, such as those DroppedFramesNotifier delivers, are ignored by default.
     */
    @Override
    public void onDroppedFrames(int eventCount, long timeElapsedMs) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters eventCounterCounters) {

    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }


}
