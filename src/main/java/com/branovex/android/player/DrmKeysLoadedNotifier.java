/*
 * Runnable that sends an argument-free DRM event to each session listener held by the shared
 * PlayerListeners, reading that list at run time.
 */
package com.branovex.android.player;

import com.branovex.android.drm.DrmCallback;

/**
 * Signals that DRM keys were loaded, with no arguments, to every session listener when run.
 */
class DrmKeysLoadedNotifier implements Runnable {
    final PlayerListeners dispatcher;

    DrmKeysLoadedNotifier(PlayerListeners dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        for (DrmCallback callback : dispatcher.sessionListeners) {
            // The callback gets no key or session details, only the fact that the event happened.
            callback.onEvent();
        }
    }
}
