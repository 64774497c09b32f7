/*
 * Wraps a FrameworkMediaDrm for one DRM scheme UUID, passing most calls straight through and
 * tracking the sessions it opens. Wrappers for the same UUID share one semaphore. Every successful
 * open, and every close of a tracked session, adds a permit, and openSessionWithRetry waits for a
 * permit before its single retry. Asynchronous close and release run on one background thread
 * shared by all wrappers, so these tasks run in the order they were submitted.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;

import com.branovex.android.PlayerSDK;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(18)
public class MediaDrmWrapper {
    /**
     * One semaphore per scheme UUID, created with zero permits on first use; entries are only ever
     * added.
     */
    private static final Map<UUID, Semaphore> semaphores = new HashMap<>();

    /**
     * A holder class, so the single-thread executor is created only when it is first needed.
     */
    private static final class ExecutorHolder {
        private static final Executor executor = Executors.newSingleThreadExecutor();
    }

    private final FrameworkMediaDrm mediaDrm;
    private final Semaphore sessionSemaphore;
    /**
     * Stores Arrays.hashCode of each open session ID, because arrays compare by identity; a copy
     * of an ID still matches.
     */
    private final Set<Integer> openSessionIds;

    private MediaDrmWrapper(UUID uuid, Semaphore semaphore) throws UnsupportedDrmException {
        this.mediaDrm = FrameworkMediaDrm.newInstance(uuid, PlayerSDK.offlineEnabled);
        this.sessionSemaphore = semaphore;
        this.openSessionIds = new HashSet<>();
    }

    /**
     * Each call builds a new wrapper and a new FrameworkMediaDrm; only the semaphore is shared.
     */
    public static MediaDrmWrapper getInstance(UUID uuid) throws UnsupportedDrmException {
        synchronized (semaphores) {
            Semaphore sem = semaphores.get(uuid);
            if (sem == null) {
                sem = new Semaphore(0);
                semaphores.put(uuid, sem);
            }
            return new MediaDrmWrapper(uuid, sem);
        }
    }

    private static Executor getBackgroundExecutor() {
        return ExecutorHolder.executor;
    }

    private void scheduleClose(byte[] sessionId) {
        getBackgroundExecutor().execute(new CloseSessionTask(this, sessionId));
    }

    private byte[] openNewSession() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
        byte[] sessionId = mediaDrm.openSession();
        // Permits accumulate: after three opens and two closes of tracked sessions, five permits
        // are waiting. A later retry then starts without delay unless other retries have taken
        // them.
        sessionSemaphore.release();
        synchronized (openSessionIds) {
            openSessionIds.add(Arrays.hashCode(sessionId));
        }
        return sessionId;
    }

    public ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, List<DrmInitData.SchemeData> schemeDatas, int type, HashMap<String, String> optionalParameters) throws NotProvisionedException {
        return mediaDrm.getKeyRequest(scope, schemeDatas, type, optionalParameters);
    }

    public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        return mediaDrm.getProvisionRequest();
    }

    public String getPropertyString(String propertyName) {
        return mediaDrm.getPropertyString(propertyName);
    }

    public void setOnEventListener(ExoMediaDrm.OnEventListener<? super FrameworkMediaCrypto> listener) {
        mediaDrm.setOnEventListener(listener);
    }

    public void setPropertyString(String propertyName, String value) {
        mediaDrm.setPropertyString(propertyName, value);
    }

    /**
     * Closes the session on the background executor.
     */
    public void closeSessionAsync(byte[] sessionId) {
        scheduleClose(sessionId);
    }

    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
        return mediaDrm.provideKeyResponse(scope, response);
    }

    public void closeSession(byte[] sessionId) {
        try {
            this.mediaDrm.closeSession(sessionId);
        } catch (Exception e) {
            Logger.warn("BranovexMediaDrm", "Error closing the DRM session: " + e.getMessage());
            // A failed close is rethrown before the ID is removed, so the ID stays tracked and no
            // permit is added.
            throw e;
        }
        boolean validSessionId;
        synchronized (openSessionIds) {
            validSessionId = openSessionIds.remove(Arrays.hashCode(sessionId));
        }
        // Only IDs that this wrapper opened add a permit; an unknown ID only logs a warning.
        if (validSessionId) {
            sessionSemaphore.release();
        } else {
            Logger.warn("BranovexMediaDrm", "Trying to close DRM session with invalid sessionId");
        }
    }

    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        mediaDrm.restoreKeys(sessionId, keySetId);
    }


    /**
     * Opens a session, retrying once if the first attempt fails with a non-DRM error.
     */
    public byte[] openSessionWithRetry() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
        try {
            // First, try to open without waiting
            return openNewSession();
        } catch (Exception e) {
            // Any MediaDrmException, which NotProvisionedException and ResourceBusyException both
            // extend, is rethrown at once; only other exceptions lead to the wait and retry.
            if (e instanceof NotProvisionedException || e instanceof MediaDrmException) {
                throw e;
            }
            try {
                // Wait up to five seconds for a session to be opened or closed, then retry once
                if (!sessionSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                    // On timeout or interruption, the original open exception is thrown rather
                    // than a wait error.
                    throw e;
                }
                return openNewSession();
            } catch (InterruptedException exception) {
                throw e;
            }
        }
    }

    public FrameworkMediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        return mediaDrm.createMediaCrypto(sessionId);
    }

    public void release() {
        mediaDrm.release();
    }

    public void releaseAsync() {
        // Runs on the same thread as pending closes, so a release queued after closeSessionAsync
        // happens after that close.
        getBackgroundExecutor().execute(new ReleaseTask(this));
    }

    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        mediaDrm.provideProvisionResponse(response);
    }

    /**
     * Any failure yields an empty map after logging.
     */
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        try {
            return mediaDrm.queryKeyStatus(sessionId);
        } catch (Exception e) {
            // Suppress key status errors
            Logger.error("BranovexMediaDrm", "Unable to query key status!");
            return Collections.emptyMap();
        }
    }
}
