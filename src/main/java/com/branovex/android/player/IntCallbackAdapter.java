package com.branovex.android.player;

/**
 * Passes DRM state changes straight to the renewable session.
 */
class IntCallbackAdapter implements DrmSessionManager2.StateListener {


    final DrmSessionManager2.RenewableSession session;

    IntCallbackAdapter(DrmSessionManager2.RenewableSession session) {
        this.session = session;
    }

    @Override
    public void onStateChanged(int state) {
        this.session.onStateChanged(state);
    }
}
