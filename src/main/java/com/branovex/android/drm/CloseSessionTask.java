/*
 * Runnable that closes one DRM session through MediaDrmWrapper.closeSession on whichever thread
 * runs it, logging any exception instead of letting it escape run.
 */
package com.branovex.android.drm;

import com.branovex.utils.Logger;

class CloseSessionTask implements Runnable {
        final MediaDrmWrapper drm;
        final byte[] sessionId;

        CloseSessionTask(MediaDrmWrapper drm, byte[] sessionId) {
            this.drm = drm;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            try {
                this.drm.closeSession(this.sessionId);
            } catch (Exception e) {
                Logger.warn("BranovexMediaDrm", "Suppress error when closing the DRM session asynchronously: " + e.getMessage());
            }

        }
    }
