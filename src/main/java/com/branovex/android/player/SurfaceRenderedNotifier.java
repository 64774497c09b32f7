/*
 * Runnable that, when run, passes the stored surface to onRenderedFirstFrame of each video
 * listener held by PlayerListeners; the listener list is read at run time, not at construction.
 */
package com.branovex.android.player;

import android.view.Surface;

class SurfaceRenderedNotifier implements Runnable {
    final PlayerListeners player;
    final Surface surface;

    SurfaceRenderedNotifier(PlayerListeners player, Surface surface) {
        this.player = player;
        this.surface = surface;
    }

    @Override
    public void run() {
        for (VideoListener videoRendererListener : player.videoRendererListeners) {
            videoRendererListener.onRenderedFirstFrame(surface);
        }
    }
}
