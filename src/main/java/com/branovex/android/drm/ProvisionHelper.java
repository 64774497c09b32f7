/*
 * Runs device provisioning off the calling thread. provision() starts a named WorkerThread whose
 * job asks the MediaDrmWrapper for a provision request and hands it to the MediaDrmCallback to
 * send. Every failure, a missing callback included, surfaces as a ProvisionException, which
 * WorkerThread wraps in a WorkerError. Handing the returned response to the DRM is left to the
 * result callback.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Provisions the device for a DRM scheme.
 */
@TargetApi(18)
public final class ProvisionHelper {

    private static final String TAG = "ProvisionHelper";

    /**
     * Provisioning of the device failed.
     */
    public static class ProvisionException extends Exception {
        public ProvisionException(Throwable cause) {
            super(cause);
        }
    }

    private ProvisionHelper() {
    }

    /**
     * Gets a provision request from the DRM and sends it through the callback on a worker thread.
     * The result callback gets the provision response (to be handed to the DRM) or a
     * {@link WorkerThread.WorkerError} caused by a {@link ProvisionException}, on the worker thread.
     */
    public static void provision(UUID uuid, MediaDrmWrapper mediaDrm, MediaDrmCallback callback, WorkerThread.ResultCallback resultCallback) {
        Logger.info(TAG, "Provisioning the device for " + uuid);
        // start() returns at once, so provisioning is not finished when provision() returns; the
        // result arrives later on the new thread.
        new WorkerThread("DrmProvisioning", new ProvisionJob(uuid, mediaDrm, callback), resultCallback).start();
    }

    private static final class ProvisionJob implements Callable<byte[]> {
        private final UUID uuid;
        private final MediaDrmWrapper mediaDrm;
        private final MediaDrmCallback callback;

        ProvisionJob(UUID uuid, MediaDrmWrapper mediaDrm, MediaDrmCallback callback) {
            this.uuid = uuid;
            this.mediaDrm = mediaDrm;
            this.callback = callback;
        }

        @Override
        public byte[] call() throws ProvisionException {
            // Checked before the DRM is asked for a request, so no provision request is generated
            // when nothing could send it.
            if (callback == null) {
                throw new ProvisionException(new IllegalStateException("No callback to send the provision request"));
            }
            try {
                ExoMediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
                return callback.executeProvisionRequest(uuid, request);
            } catch (Exception e) {
                Logger.error(TAG, "Provisioning failed: " + e.getMessage());
                throw new ProvisionException(e);
            }
        }
    }
}
