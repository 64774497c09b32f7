/*
 * Relays WorkerThread outcomes to the session manager's response handler as messages with what 0;
 * the object is either the error or the payload. Messages are posted only while the session
 * manager's looper thread is alive and are otherwise dropped.
 */
package com.branovex.android.player;

import com.branovex.android.drm.WorkerThread;

/**
 * Listener for the WorkerThread
 */
class WorkerResultCallback implements WorkerThread.ResultCallback {
    final MediaDrmSessionManager sessionManager;

    WorkerResultCallback(MediaDrmSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onError(WorkerThread.WorkerError error) {
        if (sessionManager.looper.getThread().isAlive()) {
            sessionManager.responseHandler.obtainMessage(0, error).sendToTarget();
        }
    }

    @Override
    public void onSuccess(Object payload) {
        if (sessionManager.looper.getThread().isAlive()) {
            sessionManager.responseHandler.obtainMessage(0, payload).sendToTarget();
        }
    }
}
