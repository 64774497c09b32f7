// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Creates players. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Creates a player with the given components. Listener calls are made on {@code looper}.
     * {@code playerOptions} holds this build's player option flags (0: none); they are kept by the
     * player.
     */
    public static ExoPlayer newInstance(Context context, Renderer[] renderers, TrackSelector trackSelector,
            LoadControl loadControl, BandwidthMeter bandwidthMeter, Looper looper, int playerOptions) {
        return new ExoPlayerImpl(renderers, trackSelector, loadControl, bandwidthMeter, looper, playerOptions);
    }
}
