/*
 * Bandwidth sample listener that, on each sample, asks the owner's algorithm whether the running
 * load should be aborted and, if so, cancels loading on the renderer's current sample stream.
 * Settings, the current selection and the renderer are read afresh through the owner chain on
 * every sample, and a missing renderer or stream leaves the load running.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.source.SampleStream;

class BufferingCancelListener implements PlayerBandwidthMeter.SampleListener {

    final VideoTrackSelection.CabrAlgorithm owner;
    final VideoTrackSelection loadControl;

    BufferingCancelListener(VideoTrackSelection.CabrAlgorithm owner, VideoTrackSelection loadControl) {
        this.owner = owner;
        this.loadControl = loadControl;
    }

    @Override
    public void onSample(long bytes, long elapsedMs, long bitrate) {
        AbrConfiguration config = owner.owner.context.getSettings();
        // Loads are not cancelled while a manual selection is active in selection mode 2
        if (owner.owner.currentSelection.reason != 2 || config == null || config.manualSelection == null) {
            // shouldAbort takes bitrate, elapsed time and byte count in that order, which differs
            // from the order of the onSample parameters.
            if (owner.owner.algorithm.shouldAbort(bitrate, elapsedMs, bytes)) {
                if(this.owner.owner.context.renderer != null) {
                    SampleStream stream = this.owner.owner.context.renderer.getStream();
                    if(stream != null) {
                        stream.cancelLoading();
                    }
                }
            }
        }
    }

}
