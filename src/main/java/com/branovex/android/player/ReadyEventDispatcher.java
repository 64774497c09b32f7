package com.branovex.android.player;

import com.branovex.android.drm.DrmCallback;

/**
 * Signals a DRM event, with no arguments, to every session listener when run.
 */
class ReadyEventDispatcher implements Runnable {
    final PlayerListeners dispatcher;

    ReadyEventDispatcher(PlayerListeners dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        for (DrmCallback callback : dispatcher.sessionListeners) {
            callback.onEvent();
        }
    }
}
