/*
 * Runnable that tells the owner renderer's videoEventListener, when it runs, that the first frame
 * was rendered to the captured surface.
 */
package com.branovex.sdk.oma;

import android.view.Surface;

class FirstFrameNotifier implements Runnable {
    final VideoRenderer owner;
    final Surface surface;

    FirstFrameNotifier(VideoRenderer owner, Surface surface) {
        this.owner = owner;
        this.surface = surface;
    }

    @Override public void run() {
        owner.videoEventListener.onRenderedFirstFrame(surface);
    }
}
