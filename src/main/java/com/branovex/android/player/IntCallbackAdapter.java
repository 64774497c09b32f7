/*
 * Forwards each integer state change from the DRM session manager, unchanged, to the
 * RenewableSession given at construction.
 */
package com.branovex.android.player;

class IntCallbackAdapter implements MediaDrmSessionManager.StateListener {


    final MediaDrmSessionManager.RenewableSession session;

    IntCallbackAdapter(MediaDrmSessionManager.RenewableSession session) {
        this.session = session;
    }

    @Override
    public void onStateChanged(int state) {
        this.session.onStateChanged(state);
    }
}
