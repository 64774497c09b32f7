/*
 * Manages the DRM key sessions of one scheme UUID. It opens platform DRM sessions, sends key
 * requests, applies the responses, restores and stores offline licenses, and provisions the device
 * when it is not provisioned. Acquisition binds the manager to one playback looper. Key requests
 * run on a dedicated request thread through KeyRequestHandler, and their results come back to that
 * looper through ResponseHandler, while DRM events reach it through SessionHandler. These paths
 * share the sessions map keyed by init data, the primary, secondary and active session IDs,
 * openCount, and the single manager-wide sessionError. When openCount drops to 0, the release is
 * only marked as pending; closeManager or close does the actual teardown.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PlayerUtils;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmSessionCallback;
import com.branovex.android.drm.DrmSupport;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.ExtendedDrmSessionManager;
import com.branovex.android.drm.GenericDrmCallback;
import com.branovex.android.drm.MediaDrmWrapper;
import com.branovex.android.drm.Storage;
import com.branovex.android.drm.ProvisionHelper;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.utils.Logger;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSession.DrmSessionException;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest;
import com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the DRM key sessions of one DRM scheme.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MediaDrmSessionManager implements RestartableDrmSessionManager<FrameworkMediaCrypto> {

    /**
     * Runs on the playback looper and applies key and provision responses to the DRM.
     */
    @SuppressLint("HandlerLeak")
    class ResponseHandler extends Handler {

        public ResponseHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries a PendingRequest for key responses, the raw provisioning result for
            // provision responses, and the matching SessionData for stale-session closes. Unknown
            // codes are ignored.
            switch (msg.what) {
                case MSG_KEY_REQUEST:
                    // The request thread stored the response on the PendingRequest before posting
                    // this message.
                    handleKeyResponse(((PendingRequest) msg.obj));
                    break;
                case MSG_PROVISION_RESPONSE:
                    handleProvisionResponse(msg.obj);
                    break;
                case MSG_CLOSE_STALE_SESSION:
                    SessionData sessionData = (SessionData) msg.obj;
                    // Re-checked on the playback looper because reuseSession may have cleared
                    // stale, or the manager may have been closed, after the message was posted.
                    if (mediaDrm != null && sessionData.sessionId != null && sessionData.stale) {
                        Logger.debug(TAG, "Closing stale DRM session");
                        // The request thread posts this message when another live session already
                        // holds the requested keys. The close here is synchronous.
                        closeDrmSession(sessionData.sessionId, true);
                    }
                    break;
            }
        }
    }

    /**
     * Receives the DRM events that DrmEventListener forwards, using the platform event code as the
     * message code, and handles them on the playback looper.
     */
    @SuppressLint("HandlerLeak")
    private class SessionHandler extends Handler {

        public SessionHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Events are ignored while no session is acquired (openCount is 0).
            if (openCount == 0) {
                return;
            }
            
            switch (msg.what) {
                case MediaDrm.EVENT_PROVISION_REQUIRED:
                    provisionDevice();
                    break;
                case MediaDrm.EVENT_KEY_REQUIRED:
                    // The message carries no session ID, so a key-required event re-requests keys
                    // for every session in OPENING or OPENED_WITH_KEYS, not just the session the
                    // event was about.
                    renewSessions();
                    break;
                case MediaDrm.EVENT_KEY_EXPIRED:
                    // DrmEventListener hands key-expired events to the sessions directly and
                    // returns, so it never posts this case. When it is reached, the manager-wide
                    // error is replaced.
                    setErrorFromException(new KeysExpiredException());
                    break;
            }
        }
    }

    /**
     * Runs on the request thread so that blocking network key requests stay off the playback
     * looper.
     */
    @SuppressLint("HandlerLeak")
    private class KeyRequestHandler extends Handler {

        public KeyRequestHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Without a callback the request cannot be executed. The message is dropped and the
            // session stays in OPENED with no response.
            if (callback == null) {
                return;
            }

            final PendingRequest req = (PendingRequest) msg.obj;

            // If another open session already supports the requested keys, no request is sent.
            // That session is closed instead if it is stale.
            final DrmInitData.SchemeData initData = req.session.sessionData.initData;
            // If the requesting session is in the map, it is checked as well. It can only match
            // itself while it holds key IDs, and renewSessions clears them before requesting
            // again.
            for (final ManagedSession session : sessions.values()) {
                final SessionData sessionData = session.sessionData;
                // Renewal sessions are skipped so that a forced renewal request is not cancelled
                // because the session it replaces still holds the same keys. Only live sessions
                // count as a match.
                if (!session.renewal && sessionData.state != DrmSession.STATE_RELEASED && sessionData.state != DrmSession.STATE_ERROR && sessionData.matchesSchemeData(initData)) {
                    // The close message names the matching session; ResponseHandler closes it only
                    // if its stale flag is set. The requesting session gets no response and keeps
                    // its current state.
                    responseHandler.obtainMessage(MSG_CLOSE_STALE_SESSION, session.sessionData).sendToTarget();
                    return;
                }
            }

            Object response;
            try {
                switch (msg.what) {
                    case MSG_KEY_REQUEST:
                        // Blocks this thread for the network round trip. Any exception, including
                        // a failed request, is caught below and sent back as the response object,
                        // so the playback looper decides how to handle it.
                        response = callback.executeKeyRequest(uuid, req.request);
                        break;
                    default:
                        // This shall never happen
                        throw new RuntimeException();
                }
            } catch (Exception e) {
                response = e;
            }

            // Only return to the playback looper while its thread is still alive.
            if (looper.getThread().isAlive()) {
                // The response is stored on the PendingRequest itself, so the posted message needs
                // no other payload.
                req.response = response;
                if (callback instanceof com.branovex.android.player.DrmSessionCallback) {
                    // keyIds is replaced with the callback's current list after every request.
                    // Only then can matchesSchemeData match this session, so both reuse and the
                    // duplicate check above depend on this step.
                    req.session.sessionData.keyIds = ((com.branovex.android.player.DrmSessionCallback) callback).getSupportedUuids();
                }
                // The original message code is reused, so ResponseHandler sends the result to
                // handleKeyResponse.
                responseHandler.obtainMessage(msg.what, req).sendToTarget();
            }
        }
    }

    /**
     * The DRM event listener
     *
     */
    private class DrmEventListener implements
          ExoMediaDrm.OnEventListener<FrameworkMediaCrypto> {

        @Override
        public void onEvent(ExoMediaDrm drm, byte[] sessionId, int event, int extra, byte[] data) {
            // Required events might arrive with a delay so make sure to dispatch them to the handler.
            // But only if a handler exists...

            if(event == MediaDrm.EVENT_KEY_EXPIRED) {
                // Key-expired events go straight to the sessions with a matching DRM session ID,
                // not through the handler. RenewableSession overrides onKeysExpired to ignore
                // them.
                for(final ManagedSession session : sessions.values()) {
                    // Sessions are matched by the contents of their DRM session ID. A renewal
                    // sub-session is not in the map, so this loop never reaches it.
                    if(Arrays.equals(sessionId, session.sessionData.sessionId)) {
                        session.onKeysExpired();
                    }
                }
                return;
            }

            // Other events are handled on the playback looper, and only while its thread is alive.
            if (looper != null && sessionHandler != null && looper.getThread().isAlive()) {
                // SessionHandler checks openCount only when it handles the message, so an event
                // that arrives after the last release is dropped there.
                sessionHandler.sendEmptyMessage(event);
            } else if(event == MediaDrm.EVENT_PROVISION_REQUIRED) {
                // Not a big problem...just log it for now
                Logger.info(TAG, "Ignoring EVENT_PROVISION_REQUIRED event in MediaDrmEventListener");
            } else  {
                Logger.warn(TAG, "Unexpected event in MediaDrmEventListener: " + event);
            }
        }
    }

    /**
     * Bookkeeping for one session, shared by the session object and the handlers: scheme data,
     * state, DRM session ID, supported key IDs, and the prefetch and stale flags. keyIds is
     * written on the request thread. state is written on the acquisition path, on the playback
     * looper and by onSessionError.
     */
    class SessionData {

        final DrmInitData.SchemeData initData;

        int state;

        /**
         * Atomic because the acquisition path clears it with compareAndSet while handleKeyResponse
         * reads and clears it with getAndSet. Whichever runs first sees true, and the other sees
         * false.
         */
        final AtomicBoolean prefetch;

        /**
         * The key IDs supported by this session.
         */
        List<UUID> keyIds;

        /**
         * The session ID for this session.
         */
        byte[] sessionId;

        /**
         * True if this is an additional session next to the primary session.
         */
        boolean stale;

        /**
         * A new session always starts in OPENING without a DRM session ID; openKeySession sets the
         * ID later.
         */
        SessionData(DrmInitData.SchemeData initData, boolean prefetch) {
            this.initData = initData;
            this.state = DrmSession.STATE_OPENING;
            this.prefetch = new AtomicBoolean(prefetch);
        }

        public boolean matchesSchemeData(DrmInitData.SchemeData initData) {
            // keyIds is filled only when the callback is a player.DrmSessionCallback. Until then,
            // and for schemes other than the two checked below, nothing matches.
            if(initData == null || keyIds == null) {
                return false;
            }

            // Different implementation for different DRMs.
            UUID keyId = null;
            // The key ID comes from the scheme-specific header inside the PSSH data, read with the
            // parser for this manager's scheme. If extraction fails, keyId stays null and
            // containsKeyId returns false.
            if(uuid.equals(PlayerUtils.primaryUuid)) {
                byte[] psshHeader = DrmHelper.extractPsshData(PlayerUtils.primaryUuid, initData.data);
                if (psshHeader != null) {
                    keyId = DrmHelper.uuidFromWidevineHeader(psshHeader);
                }
            }
            else if(uuid.equals(PlayerUtils.secondaryUuid)) {
                byte[] psshHeader = DrmHelper.extractPsshData(PlayerUtils.secondaryUuid, initData.data);
                if (psshHeader != null) {
                    keyId = DrmHelper.uuidFromPlayReadyHeader(psshHeader);
                }
            }


            return containsKeyId(keyId);
        }

        /**
         * Looks up this manager's scheme in the init data. If that entry is missing,
         * matchesSchemeData receives null and returns false.
         */
        public boolean matchesInitData(DrmInitData initData) {
            return matchesSchemeData(initData.get(uuid));
        }

        /**
         * Linear scan using UUID equals. A null key ID or a null list never matches.
         */
        public boolean containsKeyId(UUID keyid) {
            if(keyid != null && keyIds != null) {
                for (final UUID supportedKey : keyIds) {
                    if (keyid.equals(supportedKey)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    interface StateListener {
        void onStateChanged(int state);
    };

    /**
     * DrmSession backed by one platform DRM session. It counts its own acquisitions in
     * referenceCount, while the manager counts all acquisitions in openCount. Errors and key
     * status come from the manager, so every session reports the same last error and the active
     * session's key status.
     */
    class ManagedSession extends DrmSession<FrameworkMediaCrypto> {
        final SessionData sessionData;

        /**
         * Set only for renewal sub-sessions, where it is an IntCallbackAdapter built on the owning
         * RenewableSession.
         */
        StateListener stateListener;

        int referenceCount;

        /**
         * Created by openKeySession from this session's DRM session ID; null until then.
         */
        FrameworkMediaCrypto mediaCrypto;

        /**
         * If true, we have been created for a session renewal.
         */
        boolean renewal;

        /**
         * If true, a new key request is forced for this session.
         */
        boolean forceKeyRequest;

        ManagedSession(SessionData sessionData) {
            this(sessionData, null);
        }

        ManagedSession(SessionData sessionData, StateListener stateListener) {
            this.sessionData = sessionData;
            this.stateListener = stateListener;
        }

        /**
         * @return The remaining duration of this session as reported by the DRM or C.TIME_UNSET if it is unknown.
         */
        long getRemainingDuration() {
            long licenseDurationRemaining = C.TIME_UNSET;
            // Each value that is missing or cannot be parsed counts as unknown. Example: license
            // 3600 and playback 600 give 600; only license 3600 gives 3600.
            final Map<String, String> queryResults = mediaDrm.queryKeyStatus(sessionData.sessionId);
            final String licenseDurationRemainingValue = queryResults.get(LICENSE_DURATION_REMAINING);
            if (licenseDurationRemainingValue != null) {
                try {
                    licenseDurationRemaining = Long.parseLong(licenseDurationRemainingValue);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "Could not parse LicenseDurationRemaining, " + e);
                }
            }

            // The DRM is queried with this session's own ID, not the active one. The license value
            // goes through adjustLicenseDuration before the minimum is taken, so an offline
            // license that is unlimited but allows playback becomes Long.MAX_VALUE, and any
            // playback value then wins.
            licenseDurationRemaining = adjustLicenseDuration(licenseDurationRemaining, queryResults);

            long playbackDurationRemaining = C.TIME_UNSET;
            final String playbackDurationRemainingValue = queryResults.get(PLAYBACK_DURATION_REMAINING);
            if (playbackDurationRemainingValue != null) {
                try {
                    playbackDurationRemaining = Long.parseLong(playbackDurationRemainingValue);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "Could not parse PlaybackDurationRemaining, " + e);
                }
            }

            if (licenseDurationRemaining != C.TIME_UNSET && playbackDurationRemaining != C.TIME_UNSET) {
                return Math.min(licenseDurationRemaining, playbackDurationRemaining);
            } else if (licenseDurationRemaining != C.TIME_UNSET) {
                return licenseDurationRemaining;
            } else if (playbackDurationRemaining != C.TIME_UNSET) {
                return playbackDurationRemaining;
            } else {
                return C.TIME_UNSET;
            }
        }

        /**
         * Listeners are notified only on an actual change of state.
         */
        void setState(int state) {
            if (sessionData.state != state) {
                sessionData.state = state;
                if (stateListener != null) {
                    stateListener.onStateChanged(state);
                }
            }
        }

        /**
         * Copies the MediaCrypto of the given session into this session.
         *
         * @param session The session whose MediaCrypto is copied
         * @throws MediaCryptoException
         */
        void copyMediaCrypto(ManagedSession session) throws MediaCryptoException {

            // Copy MediaCrypto from ongoing session...
            final FrameworkMediaCrypto fmd = session.getMediaCrypto();
            if (fmd != null) {
                final MediaCrypto mc = fmd.acquireMediaCrypto();
                final FrameworkMediaCrypto target = getMediaCrypto();
                if (target != null) {
                    target.setMediaCrypto(mc);
                }
                // The source wrapper is released after the handover, even when this session has no
                // wrapper to receive the crypto.
                fmd.release();
            }
        }

        @Override
        public void acquire() {
            // Each acquire counts on this session and on the manager's openCount.
            referenceCount++;
            onSessionAcquired(this);
        }

        void onKeysExpired() {
            // Replaces the manager-wide error, so every session of this manager reports key expiry
            // through getError.
            setErrorFromException(new KeysExpiredException());
        }

        @Override
        public int getState() {
            return sessionData.state;
        }

        @Override
        public FrameworkMediaCrypto getMediaCrypto() {
            return mediaCrypto;
        }

        @Override
        public Map<String, String> queryKeyStatus() {
            return MediaDrmSessionManager.this.queryActiveSessionKeyStatus();
        }

        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return getOfflineKeySetId();
        }

        @Override
        public DrmSessionException getError() {
            return MediaDrmSessionManager.this.getSessionError();
        }

        /**
         * Returns {@link DrmSession#STATE_OPENED_WITH_KEYS} if any session with keys supports the given key ID,
         * otherwise the state of this session.
         *
         * @param sessionId key ID bytes
         * @return the state
         */
        @Override
        public int getState(byte[] sessionId) {

            if (sessionId != null) {
                // Example: this session is OPENING, and another mapped session is OPENED_WITH_KEYS
                // and lists the key ID. The result is OPENED_WITH_KEYS, so a track can play with
                // keys that another session loaded.
                final UUID keyId = DrmHelper.uuidFromBytes(sessionId);

                for (final ManagedSession session : sessions.values()) {
                    if (session.sessionData.state == STATE_OPENED_WITH_KEYS && session.sessionData.containsKeyId(keyId)) {
                        return session.sessionData.state;
                    }
                }
            }
            return getState();
        }

        @Override
        public void release() {
            // Each counted release gives back one openCount increment made by acquire;
            // releaseSession also refuses to take openCount below 0.
            if(referenceCount > 0) {
                referenceCount--;
                releaseSession(this);
            } else {
                // With no references left, the release is ignored, so openCount is not decremented
                // twice.
                Logger.info(TAG, "Releasing session " + toHex(activeSessionId) + " with reference count 0. Ignoring.");
            }
        }

    }

    /**
     * A session that only reports an error.
     */
    final class ErrorSession extends DrmSession<FrameworkMediaCrypto> {

        /**
         * The cause is wrapped once. acquire and release do nothing, so handing out this session
         * never changes openCount.
         */
        final DrmSessionException error;

        ErrorSession(Exception e) {
            this.error = new DrmSessionException(e);
        }

        @Override
        public void acquire() {}

        @Override
        public void release() {}

        @Override
        public int getState() {
            return STATE_ERROR;
        }

        @Override
        public FrameworkMediaCrypto getMediaCrypto() {
            return null;
        }

        @Override
        public Map<String, String> queryKeyStatus() {
            return null;
        }

        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return null;
        }

        @Override
        public DrmSessionException getError() {
            return error;
        }

        @Override
        public int getState(byte[] sessionId) {
            return getState();
        }
    }

    /**
     * Specialized managed session implementation which renews the key session before it expires.
     * The renewal session is used for playback once the current session is about to expire.
     * The previous session is then closed.
     */
    class RenewableSession extends ManagedSession {

        /** Session used for renewal */
        private ManagedSession renewalSession;

        /**
         * The renewal sub-session that was promoted; it supplies media crypto and state from then
         * on. Null until the first renewal completes.
         */
        private ManagedSession activeSession;

        /**
         * Remaining key duration in milliseconds, measured when keys arrived. C.TIME_UNSET when
         * the DRM reported none, which keeps renewal from ever starting.
         */
        private long remainingDurationMs = C.TIME_UNSET;

        /**
         * elapsedRealtime at which remainingDurationMs was measured. The renewal and switch-over
         * thresholds are elapsed times counted from this point.
         */
        private long setupTimeMs = C.TIME_UNSET;

        RenewableSession(SessionData sessionData) {
            super(sessionData);
        }

        final void onStateChanged(int state) {
            if (state == STATE_OPENED_WITH_KEYS) {
                // While a renewal is running, its session is the one that just received keys, so
                // its duration is measured instead of this session's own.
                final long remainingDuration = (renewalSession == null) ? getRemainingDuration() : renewalSession.getRemainingDuration();
                // The DRM reports the duration in seconds; it is stored in milliseconds.
                remainingDurationMs = (remainingDuration != C.TIME_UNSET) ? TimeUtils.secondsToMillis(remainingDuration) : C.TIME_UNSET;
                setupTimeMs = SystemClock.elapsedRealtime();

                Logger.debug(TAG, "Setup initial remaining duration of session with id " + ((renewalSession != null) ? toHex(renewalSession.sessionData.sessionId) : toHex(sessionData.sessionId)) + " to : " + remainingDurationMs + " ms");

                // Promotion follows as soon as the sub-session reports keys. renewalSession is
                // then cleared, and currentState follows activeSession.
                if (renewalSession != null)
                    promoteRenewal();
            }
        }

        private int currentState() {
            // Playback switches to the renewal session's state 5 ms before the measured duration
            // runs out. Example: remainingDurationMs 60,000 set up at time T means the switch
            // happens from T + 59,995 on.
            if (renewalSession != null && SystemClock.elapsedRealtime() - setupTimeMs >= (remainingDurationMs - 5)) {
                return renewalSession.getState();
            } else if (activeSession != null) {
                return activeSession.getState();
            }
            return super.getState();
        }

        private void promoteRenewal() {
            // Does nothing until the sub-session has keys.
            if(renewalSession != null && renewalSession.sessionData.state == STATE_OPENED_WITH_KEYS) {
                // On the first promotion activeSession is null, so this session's own DRM session
                // is not closed here. Later promotions close the previously promoted one.
                if (activeSession != null) {
                    // explicitly release...
                    closeDrmSession(activeSession.sessionData.sessionId, true);
                }
                activeSession = renewalSession;
                renewalSession = null;
                try {
                    // A DrmSessionException from the renewal notification is recorded as the
                    // manager error; the promotion itself is not undone.
                    fireOnRenewed();
                } catch (DrmSessionException e) {
                    setErrorSessionError(e);
                }
            }
        }

        private void startRenewal() {
            if (renewalSession != null) {
                // We are already renewing. We don't need to do resolve an additional key request.
                return;
            }

            // Renew once the remaining duration falls below the configured threshold
            final boolean renewal = (remainingDurationMs != C.TIME_UNSET)
                  && (SystemClock.elapsedRealtime() - setupTimeMs >= (remainingDurationMs - drmConfiguration.startPositionUs));
            // Example: remainingDurationMs 60,000 measured at T and a startPositionUs value of
            // 10,000 start the renewal from T + 50,000. It starts only once, because a later call
            // finds renewalSession set and returns early.
            if (renewal) {
                // The listener is built on this session and given to the sub-session.
                final StateListener renewalListener = new IntCallbackAdapter(this);

                Logger.debug(TAG, "Start session renewal");
                // The renewal session gets its own SessionData and is not put into the sessions
                // map. It is reached only through this session.
                renewalSession = new ManagedSession(new SessionData(sessionData.initData, false), renewalListener);
                // forceKeyRequest is passed as ignoreOfflineKey, so the sub-session never restores
                // a stored license. The renewal flag keeps KeyRequestHandler from dropping its
                // request because the session it replaces already holds the same keys.
                renewalSession.forceKeyRequest = true;
                renewalSession.renewal = true;

                // Request new DRM config.
                refreshDrmConfiguration();

                // Copy MediaCrypto from ongoing session...
                try {
                    // The configuration was refreshed just before this, so the key request that
                    // follows uses the transformed configuration. A copy failure sets the
                    // manager-wide error, but the renewal still opens its key session.
                    renewalSession.copyMediaCrypto(this);
                } catch (MediaCryptoException e) {
                    setErrorFromException(e);
                }

                // and then start the open request
                openKeySession(false, renewalSession);
            }
        }

        private void refreshDrmConfiguration() {
            // A missing player, a missing transformer or a null result keeps the current
            // configuration.
            if (player != null) {
                final ConfigTransformer configTransformer = player.getConfigUpdater();
                if (configTransformer != null) {
                    DrmConfiguration newConfiguration = configTransformer.transformConfig(drmConfiguration);
                    if (newConfiguration != null) {
                        updateDrmConfiguration(newConfiguration);
                    }
                }
            }
        }

        /**
         * Synchronized like getState, so a state query cannot run between the state change and the
         * renewal bookkeeping in onStateChanged.
         */
        @Override
        synchronized void setState(int state) {
            super.setState(state);
            onStateChanged(state);
        }

        @Override
        synchronized void onKeysExpired() {
            Logger.debug(TAG, "Ignoring EVENT_KEY_EXPIRED sessionId = " + toHex(sessionData.sessionId));
        }

        @Override
        public FrameworkMediaCrypto getMediaCrypto() {
            // After a promotion, decoders get the promoted sub-session's crypto instead of this
            // session's own.
            if (activeSession != null) {
                return activeSession.getMediaCrypto();
            } else
                return mediaCrypto;
        }

        @Override
        public FrameworkMediaCrypto getPrimaryMediaCrypto() {
            // Below API 23, the active renewed session's crypto is returned; from API 23, always
            // this session's own.
            if (Build.VERSION.SDK_INT < 23) {
                return (activeSession != null) ? activeSession.getMediaCrypto() : mediaCrypto;
            }
            else
                return mediaCrypto;
        }

        @Override
        public synchronized int getState() {
            return currentState();
        }

        @Override
        public synchronized int getState(byte[] sessionId) {
            // Every state query by key ID also checks the renewal threshold, so the player's
            // polling is what drives renewal.
            startRenewal();
            return currentState();
        }
    }

    /** Data about a sent key request. */
    private static class PendingRequest {

        final KeyRequest request;

        final ManagedSession session;

        final HashMap<String, String> params;

        // the request Response
        Object response;

        // the request Type
        final int requestType;

        private PendingRequest(KeyRequest request, ManagedSession session, HashMap<String, String> params, int requestType) {
            this.request = request;
            this.session = session;
            this.params = params;
            this.requestType = requestType;
        }

        /**
         * Builds the platform key request synchronously from the session's DRM session ID and its
         * single scheme data. An unprovisioned device raises NotProvisionedException, which
         * sendKeyRequest handles.
         */
        static PendingRequest createRequest(MediaDrmWrapper drm, ManagedSession session, int myKeyType, HashMap<String, String> params) throws NotProvisionedException {

            final List<SchemeData> initDatas = new ArrayList<>();
            initDatas.add(session.sessionData.initData);

            final KeyRequest request = drm.getKeyRequest(session.sessionData.sessionId, initDatas, myKeyType, params);
            final PendingRequest req = new PendingRequest(request, session, params, myKeyType);
            return req;
        }
    }

    private static final String TAG = "DrmSessionManager";

    private static final String LICENSE_DURATION_REMAINING = "LicenseDurationRemaining";
    
    private static final String PLAYBACK_DURATION_REMAINING = "PlaybackDurationRemaining";

    /** Message carrying a provision response. */
    private static final int MSG_PROVISION_RESPONSE = 0;

    /** Message carrying a key request and, on the way back, its response. */
    private static final int MSG_KEY_REQUEST = 1;

    /** Message asking to close a stale session. */
    private static final int MSG_CLOSE_STALE_SESSION = 2;

    /**
     * Created once, from the first acquisition's looper, and kept for the life of the manager;
     * closeManager only clears their queues.
     */
    SessionHandler sessionHandler;

    Looper looper;

    /**
     * UUID of the DRM scheme
     */
    final UUID uuid;

    /**
     * Set to null by close; handleKeyResponse and the stale-close message check it so that late
     * work is dropped.
     */
    private MediaDrmWrapper mediaDrm;

    /**
     * The wrapped callback
     */
    final MediaDrmCallback callback;

    /**
     * Replaced by updateDrmConfiguration during renewal. Offline checks, license storage keys and
     * the renewal threshold all read the current value.
     */
    private DrmConfiguration drmConfiguration;

    private DrmTodayConfiguration drmSettings;

    /**
     * Whether additional DRM sessions are opened next to the primary session. Below API 23 the
     * constructor sets it from secureDecode; from API 23 it stays true.
     */
    private boolean sessionSharing = true;

    /**
     * Optional key request parameters. Both factory methods pass null.
     */
    private final HashMap<String, String> requestParams;

    /**
     * Current DRM open session count (must be >= 0).
     */
    private int openCount;

    /**
     * Current session.
     */
    private byte[] activeSessionId;

    /**
     * The primary session in case of Key-Rotation
     */
    private byte[] primarySessionId;

    /**
     * The secondary session in case of Key-Rotation
     */
    private byte[] secondarySessionId;

    /**
     * The list of all sessions managed by this manager.
     */
    private final ConcurrentHashMap<DrmInitData, ManagedSession> sessions;

    /**
     * Null before the first acquisition and after closeManager; acquireSessionInternal creates it
     * again along with a new request thread.
     */
    private Handler requestHandler;

    private int openSessions = 0;

    ResponseHandler responseHandler;

    private String offlineId;

    /**
     * Other forces the single-session path in acquireSessionInternal. Audio and Video decide which
     * init data onInitDataChanged loads.
     */
    private final PlayerComponent.TrackType trackType;

    private final PlayerController player;

    /**
     * Set when openCount drops to 0. The next acquisition first tries to reuse a session and
     * otherwise tears everything down through closeManager; close clears it as well.
     */
    private boolean pendingRelease;

    /**
     * Occurred Sessions errors.
     */
    private DrmSessionException sessionError;

    private HandlerThread requestThread;

    /**
     * With a null configuration there is no callback, so KeyRequestHandler drops every key
     * request.
     */
    public MediaDrmSessionManager(UUID uuid, PlayerController player, DrmConfiguration drmConf, HashMap<String, String> requestParams, final PlayerComponent.TrackType trackType) throws UnsupportedDrmException {
        this.uuid = uuid;
        this.player = player;
        this.drmConfiguration = drmConf;
        this.trackType = trackType;

        sessions = new ConcurrentHashMap<>();

        if(player != null) {
            this.player.addDrmListener(this);
        }

        if (drmConf != null) {
            if (drmConf instanceof DrmTodayConfiguration) {
                drmSettings = (DrmTodayConfiguration) drmConf;
                // The callback class depends on the scheme. With a player, its request and
                // response modifiers and DRM timeouts are passed on; without one, only the
                // settings are.
                if (PlayerUtils.primaryUuid.equals(uuid)) {
                    if (player == null) {
                        callback = new DrmTodaySessionCallback(drmSettings, null, null);
                    } else {
                        final NetworkConfiguration config = player.getPlaybackInfo();
                        callback = new DrmTodaySessionCallback(drmSettings, player.getRequestModifiers(), player.getResponseModifiers(), config.drmConnectionTimeoutMs, config.drmReadTimeoutMs, config.drmAcquisitionTimeoutMs);
                    }
                } else {
                    if (player == null) {
                        callback = new DrmTodayCallback(drmSettings, null, null);
                    } else {
                        final NetworkConfiguration config = player.getPlaybackInfo();
                        callback = new DrmTodayCallback(drmSettings, player.getRequestModifiers(), player.getResponseModifiers(), config.drmConnectionTimeoutMs, config.drmReadTimeoutMs, config.drmAcquisitionTimeoutMs);
                    }
                }

                // Renewal with a user token needs a DRM configuration provider
                if (drmSettings.startPositionUs != C.TIME_UNSET && drmSettings.userToken != null && !drmSettings.userToken.isEmpty() && player != null && !player.hasConfigUpdater()) {
                    throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, new Exception("DRM configuration provider is missing and shall be installed via PlayerController.setDrmConfigurationProvider"));
                }
            } else {
                if(player != null) {
                    final NetworkConfiguration config = player.getPlaybackInfo();
                    callback = new GenericDrmCallback(drmConf, player.getRequestModifiers(), player.getResponseModifiers(), config.drmConnectionTimeoutMs, config.drmReadTimeoutMs, config.drmAcquisitionTimeoutMs);
                } else {
                    callback = new GenericDrmCallback(drmConf, null, null);
                }
            }
        } else {
            callback = null;
        }
        this.requestParams = requestParams;

        try {
            // secureBuffer is read only when a configuration exists. Any failure from here to the
            // end of the try block is mapped to an UnsupportedDrmException below.
            this.mediaDrm = DrmHelper.createMediaDrm(uuid, drmConf != null && drmConf.secureBuffer);

            // From API 23, session sharing stays enabled. Below it, it follows secureDecode, and
            // the property is set only from API 19.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                sessionSharing = this.drmConfiguration.secureDecode;
                if (sessionSharing) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Logger.warn(TAG, "Unable to enable session sharing on API < 19! Key-Rotation is not supported on this device!");
                    } else {
                        mediaDrm.setPropertyString("sessionSharing", "enable");
                        Logger.info(TAG, "Enabled Key-Rotation via session sharing");
                    }
                } else {
                    Logger.info(TAG, "Key-Rotation support not enabled");
                }
            }

        } catch (UnsupportedSchemeException e) {
            // An unsupported scheme maps to REASON_UNSUPPORTED_SCHEME. Every other failure,
            // including setting the session sharing property, maps to REASON_INSTANTIATION_ERROR.
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }


        // MediaDrmEventListener
        this.mediaDrm.setOnEventListener(new DrmEventListener());

        // Notify the DRM components registered in PlayerSDK
        for (DrmSessionCallback callback : PlayerSDK.getDrmComponents()) {
            // Components learn about the manager before any session exists. Unlike the later
            // notifications, this loop catches nothing, so an exception from a component
            // propagates out of the constructor.
            callback.onSessionCreated(this, this.drmConfiguration, player);
        }
    }


    /**
     * Treats a remaining license duration of 0 of an offline license that allows playback as unlimited.
     */
    private long adjustLicenseDuration(long durationRemaining, Map<String, String> queryResults) {
        // An offline license with 0 s remaining but PlayAllowed "true" is treated as unlimited
        // (Long.MAX_VALUE). A streaming license with 0 stays 0.
        boolean fix = false;
        String licenseType = queryResults.get("LicenseType");
        if ("Offline".equals(licenseType)) {
            if (durationRemaining == 0L) {
                final String playAllowed = queryResults.get("PlayAllowed");
                // Boolean.parseBoolean accepts "true" in any case; any other text counts as not
                // allowed.
                final Boolean isPlayAllowed = (playAllowed != null) ? Boolean.parseBoolean(playAllowed) : null;
                if ((isPlayAllowed != null) && isPlayAllowed) {
                    durationRemaining = Long.MAX_VALUE;
                    fix = true;
                }
            }
        }

        if (fix) {
            Logger.warn(TAG, "Updated license duration remaining to " + Long.MAX_VALUE);
        }

        return durationRemaining;
    }

    private ManagedSession newSession(SessionData data) {
        // Only a set start position produces renewable sessions.
        if(drmConfiguration != null && drmConfiguration.startPositionUs != C.TIME_UNSET) {
            return new RenewableSession(data);
        } else {
            return new ManagedSession(data);
        }
    }

    private ManagedSession findSession(DrmInitData initData) {

        // An exact key match comes first. Otherwise the first stored init data sharing scheme data
        // with the request is used, in unspecified map order.
        ManagedSession result = sessions.get(initData);
        if (result == null) {
            // Check if we already have a session tracking at least the requested init data
            for (final Map.Entry<DrmInitData, ManagedSession> e : sessions.entrySet()) {
                if (e.getKey().hasMatchingSchemeData(initData)) {
                    result = e.getValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Creates a session that reports the given error.
     */
    private ErrorSession newErrorSession(Exception ex) {
        return new ErrorSession(ex);
    }

    /**
     * Builds a manager for the secondary scheme UUID with no extra key request parameters.
     */
    public static MediaDrmSessionManager newPlayReadyManager(PlayerController player, DrmConfiguration drmConf, final PlayerComponent.TrackType trackType) throws UnsupportedDrmException {
        final MediaDrmSessionManager sessionManager = new MediaDrmSessionManager(PlayerUtils.secondaryUuid, player, drmConf, null, trackType);
        return sessionManager;
    }

    /**
     * Builds a manager for the primary scheme UUID with no extra key request parameters.
     */
    public static MediaDrmSessionManager newWidevineManager(PlayerController player, DrmConfiguration drmConf, final PlayerComponent.TrackType trackType) throws UnsupportedDrmException {
        return new MediaDrmSessionManager(PlayerUtils.primaryUuid, player, drmConf, null, trackType);
    }

    private synchronized DrmSession<FrameworkMediaCrypto> acquireSessionInternal(Looper playbackLooper, DrmInitData drmInitData, boolean prefetch) {

        // All acquisitions must come from the same playback looper, because the handlers are bound
        // to the first one.
        Assertions.checkState(looper == null || looper == playbackLooper);

        // Reuse is tried before anything else, even before a pending release is handled. A reused
        // session is returned without touching openCount or creating handlers.
        ManagedSession session = reuseSession(drmInitData, prefetch);
        if (session != null) {
            Logger.debug(TAG, "Reuse session");
            if (!prefetch) {
                // A real acquisition clears the prefetch flag of a session whose key request is
                // still running, so handleKeyResponse will make it the active session when its
                // keys arrive.
                if (session.sessionData.prefetch.compareAndSet(true, false)) {
                    Logger.debug(TAG, "Setting prefetch to false for already ongoing request.");
                }
            }
            return session;
        }

        Logger.debug("DrmSessionManager", "Acquire session, open count is " + openCount);

        // A session is already acquired. Further init data opens another session next to it,
        // unless a single session is forced or the track type is Other. In that case the first map
        // entry is returned, and ConcurrentHashMap gives no order.
        if (openCount != 0) {
            if (!PlayerSDK.forceSingleDrmSession && (trackType != PlayerComponent.TrackType.Other)) {
                // Example: video is already acquired (openCount 1) and audio init data with no
                // matching session arrives. A second session is mapped and opened next to the
                // first; an unsupported scheme produces an ErrorSession instead.
                final DrmSession<FrameworkMediaCrypto> openedSession = openSession(drmInitData, prefetch);
                if (openedSession instanceof ErrorSession) {
                    Logger.error(TAG, "Error acquiring session, open count is " + openCount);
                }
                return openedSession;
            } else {
                if (sessions.size() != 0) {
                    final Map.Entry<DrmInitData, ManagedSession> firstEntry = sessions.entrySet().iterator().next();
                    return firstEntry.getValue();
                } else {
                    Logger.error(TAG, "Error acquiring session, open count is " + openCount);
                    return newErrorSession(new IllegalStateException("Forced single drm session which is null"));
                }
            }
        }

        // Check if we have a queued release which shall be processed first.
        if (pendingRelease) {
            // A pending release means openCount dropped to 0 but the DRM sessions were kept open.
            // They remain until this point or until close.
            pendingRelease = false;

            // Before releasing...check if we can reuse the session...it might not have expired.
            session = reuseSession(drmInitData, prefetch);
            if (session != null) {
                Logger.debug("DrmSessionManager", "Reuse session with pending release");
                return session;
            } else {
                Logger.debug("DrmSessionManager", "Release pending session");
                // Release the pending session and close everything.
                closeManager();
            }
        }

        // The looper handlers are created once and survive closeManager. The request thread is
        // recreated because closeManager quits it.
        if (this.looper == null) {
            looper = playbackLooper;
            sessionHandler = new SessionHandler(looper);
            responseHandler = new ResponseHandler(looper);
        }

        if (requestHandler == null) {
            requestThread = new HandlerThread("DrmRequestHandler");
            requestThread.start();
            requestHandler = new KeyRequestHandler(requestThread.getLooper());
        }

        // Null means the init data holds neither this scheme nor another scheme that can be
        // converted to it.
        final SchemeData initData = getSchemeData(drmInitData);
        if (initData == null) {
            IllegalStateException ex = new IllegalStateException("Media does not support uuid: " + uuid);

            // The error is stored on the manager and also returned, so other sessions' getError
            // reports it too.
            setErrorFromException(ex);
            Logger.error("DrmSessionManager", "Error acquiring session, open count is " + openCount);
            return newErrorSession(ex);
        }

        // If closeManager ran above, the map and the primary and secondary IDs are empty, so this
        // session becomes the primary and active one in openKeySession.
        final SessionData sessionData = new SessionData(initData, prefetch);

        session = newSession(sessionData);
        // The session is put into the map before the key session opens, so renewSessions can find
        // it after provisioning.
        sessions.put(drmInitData, session);

        Logger.info(TAG, "Acquiring DRM session for initial init data");
        // firstSession true makes a NotProvisionedException start provisioning instead of failing
        // the session.
        openKeySession(true, session);

        // Notify the DRM components registered in PlayerSDK
        notifySessionAcquired(drmInitData);

        // Components are given the raw init data only for sessions created on this path, not for
        // reused or additional sessions.
        return session;
    }

    /**
     * @param prefetch True if a session shall be created for prefetching.
     */
    private DrmSession<FrameworkMediaCrypto> openSession(DrmInitData drmInitData, boolean prefetch) {

        DrmSession<FrameworkMediaCrypto> result = reuseSession(drmInitData, prefetch);
        if (result == null) {

            final SchemeData initData = getSchemeData(drmInitData);
            if (initData == null) {
                IllegalStateException ex = new IllegalStateException("Media does not support uuid: " + uuid);

                setErrorFromException(ex);
                result = newErrorSession(ex);
            } else {

                final SessionData sessionData = new SessionData(initData, prefetch);

                final ManagedSession session = newSession(sessionData);
                // Mapped before opening, so a failed open leaves an ERROR entry. reuseSession
                // skips it, and the next acquisition puts a new session under the same key.
                sessions.put(drmInitData, session);
                result = session;

                openKeySession(false, session);
            }
        }
        return result;
    }
    
    /**
     * Two uppercase hex digits per byte, with negative bytes shown unsigned. Example: {0x0A,
     * (byte) 0xFF} gives "0AFF"; null gives "null".
     */
    public static String toHex ( byte[] buffer ) {
    	
    	 if(buffer == null){
    		 return "null";
    	 }
    	 
    	 StringBuilder str = new StringBuilder();
    	 
    	 final int len = buffer.length;
    	 for(int i = 0; i < len; i++) {
    		 str.append(String.format("%02X", (buffer[i])));
    	 }
    	 
    	 return str.toString();
    }

    /**
     * Store the loaded license in the keystore
     * @param keyStorage the license to store
     */
    private void storeLicense(DrmKeyStorage keyStorage) {
        // The license URL is the storage key, so contents that share a URL share one stored
        // license.
        Logger.debug(TAG, "Storing key set ID for " + drmConfiguration.licenseUrl);
        final Storage storage = getKeyStore();
        storage.storeKey(drmConfiguration.licenseUrl, keyStorage);
    }

    private void sendKeyRequest(ManagedSession session, HashMap<String, String> params, boolean ignoreOfflineKey) {
        try {
            // Restore offline license if possible and ignoreOfflineKey => false.
            if (!ignoreOfflineKey) {
                // A restored license completes the session without any network request.
                if (restoreOfflineLicense(session)) {
                    // that's all
                    return;
                }
            }

            // Offline keys are requested whenever a license URL and a key store are present.
            int myKeyType = isOfflineEnabled() ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING;
            final PendingRequest req = PendingRequest.createRequest(mediaDrm, session, myKeyType, params);
            // The key request runs on the request thread; the response returns to the playback
            // looper through responseHandler.
            requestHandler.obtainMessage(MSG_KEY_REQUEST, req).sendToTarget();

        } catch (NotProvisionedException e) {
            // We have to renew the session as soon as we have received a provision response
            handleSessionError(e, session);
        }
    }

    /**
     * Called when a drm session error occured.
     * @param ex
     * @param session
     */
    private void handleSessionError(Exception ex, ManagedSession session) {
        // A NotProvisionedException puts the session back into OPENING, so renewSessions retries
        // it once provisioning completes.
        if (ex instanceof NotProvisionedException) {
            session.setState(DrmSession.STATE_OPENING);
            provisionDevice();
        } else {
            session.setState(DrmSession.STATE_ERROR);
            setErrorFromException(ex);
        }
    }

    private void handleKeyResponse(PendingRequest req) {

        if (mediaDrm == null) {
            // we are about to be freed ...
            return;
        }

        // Exceptions caught on the request thread arrive here. handleSessionError sends the
        // session back to provisioning or fails it.
        if (req.response instanceof Exception) {
            handleSessionError((Exception) req.response, req.session);
            return;
        }

        try {
            final byte[] response = (byte[]) req.response;
            Logger.debug(TAG, "Received Key-Response for session " + toHex(req.session.sessionData.sessionId));
            // provideKeyResponse returns the key set ID that is stored for offline use. A failed
            // store is only logged; the session still opens with keys.
            final byte[] keySetId = mediaDrm.provideKeyResponse(req.session.sessionData.sessionId, response);

            if (isOfflineEnabled()) {
                Logger.info(TAG, "Offline storage requested. Trying to store license.");
                if(!storeOfflineLicense(keySetId)) {
                    Logger.error(TAG, "Failed to store license");
                }
            }

            // Setting the state here lets a RenewableSession measure its remaining duration. A
            // later failure, including the IllegalStateException that queryActiveSessionKeyStatus
            // throws when no session is active, is caught below and moves this session to ERROR.
            req.session.setState(DrmSession.STATE_OPENED_WITH_KEYS);
            // An additional session that was not prefetched replaces the previous secondary: the
            // old one is marked released, closed asynchronously, and the new one becomes active.
            // getAndSet clears the prefetch flag, so a prefetched session is recorded as secondary
            // but leaves the active session unchanged.
            if (req.session.sessionData.stale) {
                final boolean onAcquire = req.session.sessionData.prefetch.getAndSet(false);
                // Example: A is secondary and active, and B receives keys after a real
                // acquisition. A is marked RELEASED and closed asynchronously, and B becomes
                // secondary and active. Had B been a prefetch, A would stay open and active, and
                // only secondarySessionId would move to B.
                if (!onAcquire && secondarySessionId != null) {
                    // Release the previous secondary session.
                    for (final ManagedSession session : sessions.values()) {
                        if (Arrays.equals(session.sessionData.sessionId, secondarySessionId)) {
                            // Mark it as released
                            session.setState(DrmSession.STATE_RELEASED);
                            // Release the session
                            closeDrmSession(secondarySessionId, false);
                            break;
                        }
                    }
                }
                secondarySessionId = req.session.sessionData.sessionId;
                if (!onAcquire) {
                    activeSessionId = secondarySessionId;
                }
            }

            // Info about the just acquired session
            for (final Map.Entry<String, String> entry : queryActiveSessionKeyStatus().entrySet()) {
                Logger.info(TAG, "License Key Status: " + entry.getKey() + " -> " + entry.getValue());
            }
           	player.getEventDispatcher().notifyDrmKeysLoaded();
        } catch (Exception e) {
            handleSessionError(e, req.session);
        }
    }

    private void setErrorSessionError(DrmSessionException ex) {
        synchronized (this) {
            sessionError = ex;
        }
    }
    
    /**
     * Synchronized with releaseSession so that concurrent acquire and release calls do not lose an
     * update to openCount.
     */
    private synchronized void onSessionAcquired(DrmSession<FrameworkMediaCrypto> session) {
        openCount++;
    }
    
    /**
     * Wraps the exception and replaces the single manager-wide error. getSessionError and every
     * ManagedSession's getError return the latest one.
     */
    private void setErrorFromException(Exception e) {
        synchronized (this) {
            sessionError = new DrmSessionException(e);
        }
    }

    /**
     * A null response means there is nothing to hand to the DRM, so sessions are retried directly.
     * An exception becomes the session error.
     */
    private void handleProvisionResponse(Object response) {
         if (response == null) {
             renewSessions();
             return;
         }
         
         // Error handling
         if (response instanceof Exception) {
             setErrorFromException((Exception) response);
             return;
         }

        try {
            // A server rejection is wrapped as a provisioning failure. renewSessions is not
            // called, so sessions waiting in OPENING stay there.
            mediaDrm.provideProvisionResponse((byte[]) response);
            renewSessions();
        } catch (DeniedByServerException e) {
        	setErrorFromException(new ProvisionHelper.ProvisionException(e));
        }
    }

    /**
     * Opens a DRM session for the given managed session and sends its key request.
     */
    private void openKeySession(boolean firstSession, ManagedSession session) {

        Logger.debug(TAG, "Open session");
        try {
        	byte[] sessionId;
        	
        	// open an additional session next to the primary one
        	if(primarySessionId != null && (sessionSharing || session.sessionData.prefetch.get() || drmConfiguration.hasStartPosition())) {
                // Example: sessionSharing false, no start position, and a second acquisition that
                // is not a prefetch. The else branch marks the first session RELEASED, closes its
                // DRM session synchronously, and makes the new one primary and active.
                sessionId = openDrmSession();
                // stale marks a session that is not the primary. handleKeyResponse uses it to
                // manage the secondary ID, and ResponseHandler closes a session only when it is
                // set.
                session.sessionData.stale = true;

        	} else {
                if (primarySessionId != null) {
                    for (final ManagedSession otherSession : sessions.values()) {
                        // Mark the previous primary session as released
                        if (Arrays.equals(otherSession.sessionData.sessionId, primarySessionId)) {
                            otherSession.setState(DrmSession.STATE_RELEASED);
                            break;
                        }
                    }
                    closeDrmSession(primarySessionId, true);
                }
                
                primarySessionId = openDrmSession();
                sessionId = primarySessionId;
                // A new primary becomes the active session at once, before its keys arrive, so key
                // status queries and offline restores use it from now on.
                activeSessionId = sessionId;
        	}
        	
            session.sessionData.sessionId = sessionId;
            // Each DRM session gets its own MediaCrypto.
            session.mediaCrypto = mediaDrm.createMediaCrypto(sessionId);
            // OPENED without keys until the key response arrives or an offline restore completes.
            session.setState(DrmSession.STATE_OPENED);

            // forceKeyRequest is passed as ignoreOfflineKey, so renewal sessions always request
            // new keys and never restore a stored license.
            final HashMap<String, String> params = requestParams;
            sendKeyRequest(session, params, session.forceKeyRequest);

        } catch (NotProvisionedException e) {
            // Only the first session starts provisioning. Later sessions fail, since provisioning
            // is already in progress or done.
            if (firstSession) {
                session.setState(DrmSession.STATE_OPENING);
                provisionDevice();
            } else {
                session.setState(DrmSession.STATE_ERROR);
                setErrorFromException(e);
            }
        } catch (Exception e) {
            session.setState(DrmSession.STATE_ERROR);
            setErrorFromException(e);
        }
    }

    private void closeDrmSession(final byte[] sessionId, boolean sync) {
        // openSessions is only used for logging. It is decremented before the close call, whether
        // or not the close succeeds.
        openSessions--;
        if (sync) {
            mediaDrm.closeSession(sessionId);
            Logger.debug(TAG, "Closed (sync) DRM session " + toHex(sessionId) + " Open sessions: " + openSessions);
        } else {
            mediaDrm.closeSessionAsync(sessionId);
            Logger.debug(TAG, "Closing (Async) DRM session " + toHex(sessionId) + " Open sessions: " + openSessions);
        }
    }


    /**
     * Returns true if the session has been restored from a previous open key set id
     */
    private boolean restoreOfflineLicense(ManagedSession session) {
        if (isOfflineEnabled()) {
            // offlineId holds the license URL whose keys are already restored into the active
            // session. A request for the same URL is marked with keys without restoring again. An
            // additional DRM session opened for it is closed asynchronously because the keys live
            // in the active session.
            if (offlineId == null || !offlineId.equals(drmConfiguration.licenseUrl)) {
                // Check if we have some key set id for the requested offline id
                final DrmKeyStorage storedKey = getKeyStore().get(drmConfiguration.licenseUrl);
                if (storedKey != null) {
                    try {
                        // Keys are restored into the active session, not into this session's own
                        // ID. Any failure falls through to a fresh key request.
                        mediaDrm.restoreKeys(activeSessionId, storedKey.keySetId);

                        session.setState(STATE_OPENED_WITH_KEYS_VALUE);

                        offlineId = drmConfiguration.licenseUrl;
                        Logger.debug(TAG, "Restored keys for " + drmConfiguration.licenseUrl);

                        // Info about the session
                        for (final Map.Entry<String, String> entry : queryActiveSessionKeyStatus().entrySet()) {
                            Logger.info(TAG, "License Key Status for restored Offline License: " + entry.getKey() + " -> " + entry.getValue());
                        }
                        player.getEventDispatcher().notifyDrmKeysLoaded();
                        return true;
                    } catch (Exception e) {
                        // The keys are not valid anymore. Sending key request now.
                        Logger.error(TAG, "Error while restoring Keys. Trying to send a new key request!", e);
                    }
                }
            } else {
                session.setState(STATE_OPENED_WITH_KEYS_VALUE);
                if (session.sessionData.stale) {
                    closeDrmSession(session.sessionData.sessionId, false);
                }
                return true;
            }
        }
        return false;
    }

    private static final int STATE_OPENED_WITH_KEYS_VALUE = DrmSession.STATE_OPENED_WITH_KEYS;

    /**
     * Runs the key request synchronously on the caller's thread against the active session. It
     * returns true even if storing the key set ID failed.
     */
    private boolean storeOfflineKey(DrmInitData drmInitData, int myKeyType) throws Exception {
        boolean stored = false;

        if(callback == null) {
            Logger.error(TAG, "Unable to store offline key: no loader callback specified!");
            return stored;
        }

        SchemeData schemeData = getSchemeData(drmInitData);
        if(schemeData != null) {
            final List<SchemeData> initDatas = new ArrayList<SchemeData>();
            initDatas.add(schemeData);
            // The request and the response both use the active session, which onInitDataChanged
            // opened beforehand. The callback call blocks the caller for the network round trip.
            final KeyRequest request = mediaDrm.getKeyRequest(activeSessionId, initDatas, myKeyType,requestParams);
            byte[] keyResponse = callback.executeKeyRequest(uuid, request);
            byte[] keySetId = mediaDrm.provideKeyResponse(activeSessionId, keyResponse);
            player.getEventDispatcher().notifyDrmKeysLoaded();
            if (!storeOfflineLicense(keySetId)) {
                Logger.error(TAG, "Failed to store license");
            }
            stored = true;
        } else {
            Logger.error(TAG, "Unable to store offline key: no init data found!");
        }

        return stored;
    }

    private DrmKeyStorage createLicense(byte[] keySetId) {
        // The offset between the local clock and the server clock is stored with the license.
        // Example: local 1,000,500 ms and server 1,000,000 ms give an offset of 500. Without a
        // server time, a license duration, or a parsable duration, only the key set ID is stored.
        if (callback instanceof DrmSupport) {
            final long serverTimeMs = ((DrmSupport) callback).getServerTime();
            if (serverTimeMs > 0) {
                final long nowInLocalMs = System.currentTimeMillis();
                final long nowInElapsed = SystemClock.elapsedRealtime();
                final long serverToLocalOffset = nowInLocalMs - serverTimeMs;
                Logger.info(TAG, "serverToLocalOffset: " + serverToLocalOffset);

                final Map<String, String> queryResult = queryActiveSessionKeyStatus();
                final String licenseDurationRemainingValue = queryResult.get(LICENSE_DURATION_REMAINING);
                if (licenseDurationRemainingValue != null) {
                    try {
                        final long licenseDurationRemaining = adjustLicenseDuration(Long.parseLong(licenseDurationRemainingValue), queryResult);
                        // The license duration is in seconds and is turned into an absolute
                        // millisecond time on the server clock. Example: serverTimeMs 1,000,000
                        // and 3600 s remaining give 1,000,000 + 3,600,000 = 4,600,000. An
                        // unlimited duration (Long.MAX_VALUE from adjustLicenseDuration) fails the
                        // check and maps straight to Long.MAX_VALUE, so it is never multiplied.
                        final long keyValidUntilMs = licenseDurationRemaining < (Long.MAX_VALUE / 1000) + serverTimeMs
                                ? serverTimeMs + licenseDurationRemaining * 1000
                                : Long.MAX_VALUE;
                        // The stored record also carries the local wall-clock and elapsed-realtime
                        // times of creation, alongside the offset and the expiry.
                        return new DrmKeyStorage(keySetId, serverToLocalOffset, keyValidUntilMs, nowInLocalMs, nowInElapsed);
                    } catch (NumberFormatException e) {
                        Logger.warn(TAG, "Could not parse LicenseDurationRemaining, " + e);
                    }
                }
            } else {
                Logger.info(TAG, "Can't save key timing info, server date: " + serverTimeMs);
            }
        }
        return new DrmKeyStorage(keySetId);
    }

    private ManagedSession reuseSession(DrmInitData initData, boolean prefetch) {

        ManagedSession session = findSession(initData);
        if (session != null) {
            // Released or errored sessions are never reused.
            if(session.sessionData.state != DrmSession.STATE_RELEASED && session.sessionData.state != DrmSession.STATE_ERROR) {

                if (prefetch) {
                    Logger.debug(TAG, "Using existing session and do not prefetch");
                } else {
                    // Make sure that ongoing prefetching sessions do not interfere with us
                    // so we need to make sure the the primary session is active.
                    if (session.sessionData.sessionId != null && Build.VERSION.SDK_INT < 23) {
                        if (primarySessionId != null && !Arrays.equals(session.sessionData.sessionId, primarySessionId)) {
                            for (final ManagedSession otherSession : sessions.values()) {
                                // Mark the previous primary session as released
                                if (Arrays.equals(otherSession.sessionData.sessionId, primarySessionId)) {
                                    otherSession.setState(DrmSession.STATE_RELEASED);
                                    break;
                                }
                            }
                            closeDrmSession(primarySessionId, true);
                            primarySessionId = session.sessionData.sessionId;
                            activeSessionId = primarySessionId;
                            if (Arrays.equals(primarySessionId, secondarySessionId)) {
                                secondarySessionId = null;
                            }
                            session.sessionData.stale = false;
                        }
                    }
                }
                Logger.debug(TAG, "Reuse existing session");
                return session;
            }
        }

        // Try to reuse any open session which already supports at least the requested keyids
        for (final ManagedSession otherSession : sessions.values()) {

            // This pass ignores the exact init data and matches on the key IDs the callback
            // reported, so it can succeed only after some session has received a key response.
            if (otherSession.sessionData.state != DrmSession.STATE_RELEASED && otherSession.sessionData.state != DrmSession.STATE_ERROR) {
                final SessionData currentSessionData = otherSession.sessionData;
                if (currentSessionData.matchesInitData(initData)) {
                    Logger.debug(TAG, "Reuse supported session");
                    return otherSession;
                }
            }
        }

        Logger.debug(TAG, "No session to reuse");
        return null;
    }

    private SchemeData getSchemeData(DrmInitData drmInitData) {

        // try to find already assigned one
        SchemeData schemeData = drmInitData.get(uuid);
        // Fallback when the init data has no entry for this scheme. The primary scheme builds its
        // data from the key ID in the secondary header, using a fixed provider name when no
        // settings are present. The secondary scheme converts the primary data; if the conversion
        // fails, the result stays null.
        if (schemeData == null) {

            // Fallback mechanism
            // Primary DRMs
            if (uuid.equals(PlayerUtils.primaryUuid)) {
                // Is there a secondary DRM included?
                SchemeData secData = drmInitData.get(PlayerUtils.secondaryUuid);
                if (secData != null) {

                    byte[] data = secData.data;
                    // The source data may be a full PSSH atom or already the bare header. The
                    // parsed payload is used only when parsing succeeds.
                    byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(secData.data, PlayerUtils.secondaryUuid);
                    if (psshData != null) {
                        data = psshData;
                    }

                    UUID keyId = DrmHelper.uuidFromPlayReadyHeader(data);
                    Logger.info(TAG, "Generating Widevine Header for KID: " + keyId);

                    final UUID primaryUuid = PlayerUtils.primaryUuid;
                    // The generated header carries only the key ID and a provider name, and the
                    // mime type is copied from the secondary scheme's data.
                    final byte[] widevineHeaderBytes = DrmHelper.buildWidevinePssh(keyId, (drmSettings == null) ? "exampleprovider" : drmSettings.merchant);
                    final byte[] widevinePsshInitData = PsshAtomUtil.buildPsshAtom(primaryUuid, widevineHeaderBytes);

                    schemeData = new SchemeData(uuid, secData.mimeType, widevinePsshInitData);

                }
            } else if (uuid.equals(PlayerUtils.secondaryUuid)) {
                final SchemeData primSchemeData = drmInitData.get(PlayerUtils.primaryUuid);
                if (primSchemeData != null) {
                    Logger.info(TAG, "Generating Playready header");

                    byte[] data = primSchemeData.data;
                    byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(primSchemeData.data, PlayerUtils.primaryUuid);
                    if (psshData != null) {
                        data = psshData;
                    }


                    byte[] playReadyHeader = DrmHelper.convertWidevineToPlayReady(data, drmConfiguration.url);
                    if (playReadyHeader == null) {
                        Logger.warn(TAG, "Unable to create Playready header from Widevine data!");
                    } else {
                        byte[] playReadyPsshInitData = PsshAtomUtil.buildPsshAtom(PlayerUtils.secondaryUuid, playReadyHeader);

                        schemeData = new SchemeData(uuid, primSchemeData.mimeType, playReadyPsshInitData);
                    }

                }
            }
        }

        if (schemeData != null) {

            // Below API 21 only the scheme specific data is passed.
            if (Util.SDK_INT < 21 && PlayerUtils.primaryUuid.equals(uuid)) {
                byte[] data = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, PlayerUtils.primaryUuid);
                if (data != null) {
                    schemeData = new SchemeData(uuid, schemeData.mimeType, data);
                }
            }

            // On devices that pass this manufacturer and model check, the secondary scheme also
            // gets only the scheme-specific payload.
            if (PlayerUtils.secondaryUuid.equals(uuid) && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {

                byte[] data = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, PlayerUtils.secondaryUuid);
                if (data != null) {
                    schemeData = new SchemeData(uuid, schemeData.mimeType, data);
                }
            }

            if (PlayerUtils.primaryUuid.equals(uuid)) {

                // Log the Widevine KID
                final byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, PlayerUtils.primaryUuid);
                final byte[] keyIdScheme = psshData != null ? psshData : schemeData.data;
                // The key ID is extracted only for logging. A failure here does not change the
                // returned data.
                try {
                    final UUID keyId = DrmHelper.uuidFromWidevineHeader(keyIdScheme);
                    if (keyId == null) {
                        Logger.warn(TAG, "Unable to extract KID from Widevine header!");
                    } else {
                        Logger.info(TAG, "Widevine KID: " + keyId.toString());
                    }
                } catch (Exception ex) {
                    Logger.warn(TAG, "Unable to read Widevine KID: " + ex.getMessage());
                }
            }
        }

        return schemeData;
    }

    private synchronized void releaseSession(DrmSession<FrameworkMediaCrypto> session) {
        // The guard keeps openCount from going below 0. Reaching 0 only marks the release as
        // pending; the real teardown happens in close or in the next acquisition.
        if (openCount > 0) {
            openCount--;
            Logger.debug("DrmSessionManager", "Release session, open count is " + openCount);
            if (openCount == 0) {
                pendingRelease = true;
                Logger.debug("DrmSessionManager", "Set session to pending release");
            }
        }
        // Components are notified on every call, including when openCount was already 0 and
        // nothing changed.
        notifySessionReleased(session);
    }


    private void closeManager() {
        Logger.debug("DrmSessionManager", "Close DRM session manager");

        // Queued messages are dropped before the sessions are closed. The looper handlers stay in
        // place for the next acquisition.
        if(sessionHandler != null) {
            sessionHandler.removeCallbacksAndMessages(null);
        }
        
        if(responseHandler != null) {
            responseHandler.removeCallbacksAndMessages(null);
        }
        
        if(requestHandler != null) {
            requestHandler.removeCallbacksAndMessages(null);
            requestHandler = null;
        }

        if(requestThread != null) {
            // quit drops pending messages on the request thread; a request that is already running
            // is not interrupted.
            requestThread.quit();
            requestThread = null;
        }
        
        // release all
        for (Map.Entry<DrmInitData, ManagedSession> entry : sessions.entrySet()) {
            SessionData sessionData = entry.getValue().sessionData;
            final byte[] sessionId = sessionData.sessionId;
            // Arrays are compared by reference, not by content. The primary and secondary IDs are
            // the same array objects stored in the session data, so this skips exactly those two;
            // they are closed once, below. Released or errored sessions are skipped because they
            // were already closed when they reached that state.
            if ((sessionId != null) && (sessionId != primarySessionId) && (sessionId != secondarySessionId)
                    && sessionData.state != DrmSession.STATE_RELEASED && sessionData.state != DrmSession.STATE_ERROR) {
                Logger.debug("DrmSessionManager", "Closing additional session " + toHex(sessionId));
                closeDrmSession(sessionId, false);
            }

        }

        // After this, no session object tracks the primary and secondary IDs closed below. The
        // error is reset so that the next acquisition starts without one.
        sessions.clear();
        sessionError = null;

        if(secondarySessionId != null) {
            Logger.debug("DrmSessionManager", "Closing secondary session " + toHex(secondarySessionId));
            // Closed asynchronously here, unlike the synchronous closes used when switching
            // primaries.
            closeDrmSession(secondarySessionId, false);
            secondarySessionId = null;
        }
        
        if(primarySessionId != null) {
            Logger.debug("DrmSessionManager", "Closing Primary session " + toHex(primarySessionId));
            closeDrmSession(primarySessionId, false);
            primarySessionId = null;
        }
        
        if(callback != null && callback instanceof com.branovex.android.player.DrmSessionCallback) {
            // Reset all information which are bound to the current session.
            ((com.branovex.android.player.DrmSessionCallback) callback).reset();
        }
        // Clearing offlineId makes the next session restore its stored license again instead of
        // reusing the earlier restore.
        offlineId = null;
    }

    private void notifySessionAcquired(DrmInitData drmInitData) {
        for (DrmSessionCallback callback : PlayerSDK.getDrmComponents()) {
            // A failing component is logged and does not stop the others; the other notify methods
            // follow the same rule.
            try {
                callback.onInitData(drmInitData);
            } catch(Exception ex) {
                Logger.warn(TAG, "sessionAcquired exception for " + callback.getClass().getName() + ": " + ex);
            }
        }
    }

    private void notifySessionReleased(DrmSession<FrameworkMediaCrypto> session) {
        for (DrmSessionCallback callback : PlayerSDK.getDrmComponents()) {
            try {
                callback.onSessionOpened(session);
            } catch(Exception ex) {
                Logger.warn(TAG, "sessionReleased exception for " + callback.getClass().getName() + ": " + ex);
            }
        }
    }

    private boolean storeOfflineLicense(byte[] keySetId) {
        if (keySetId == null) {
            Logger.error(TAG, "Unable to store offline key: no keySetID");
            return false;
        } else if (!isOfflineEnabled()) {
            // This branch only logs. The placeholder text is used when no license URL is known.
            final String offlineId = (drmConfiguration != null && drmConfiguration.licenseUrl != null) ? drmConfiguration.licenseUrl : "<not-specified>";
            Logger.error(TAG, "Unable to store offline key: no offline storage supported! Offline ID: " + offlineId + " KeyStore: " + ((getKeyStore() != null) ? "yes" : "no"));
            return false;
        } else {

            boolean licenseIsStoreable = true;

            if (PlayerUtils.primaryUuid.equals(uuid)) {
                final Map<String, String> queryKeyStatus = mediaDrm.queryKeyStatus(activeSessionId);
                // Storage is refused only for the primary scheme, and only when PersistAllowed is
                // present and not "True" (any case). A missing entry allows storage.
                if (queryKeyStatus.containsKey("PersistAllowed") && !queryKeyStatus.get("PersistAllowed").equalsIgnoreCase("True")) {
                    licenseIsStoreable = false;
                }
            }

            if (licenseIsStoreable) {
                final DrmKeyStorage keyStorage = createLicense(keySetId);
                storeLicense(keyStorage);

                // Info about the just persisted license
                for (final Map.Entry<String, String> entry : queryActiveSessionKeyStatus().entrySet()) {
                    Logger.info(TAG, "License Key Status for stored License: " + entry.getKey() + " -> " + entry.getValue());
                }

                return true;
            } else {
                Logger.error(TAG, "Unable to store offline key: Widevine license does not permit storage!");
                return false;
            }
        }
    }

    /**
     *
     * @return The stored offline license or null
     */
    private DrmKeyStorage getOfflineLicense() {
        // Expects a key store and configuration to exist; remove checks the configuration and the
        // license URL before calling this.
        Storage ks = getKeyStore();
        return ks.get(drmConfiguration.licenseUrl);
    }

    private Storage getKeyStore() {
        // The key store is SDK-wide, so all managers share stored licenses keyed by license URL.
        return PlayerSDK.storage;
    }

    private byte[] getOfflineKeySetId() {
        byte[] res = null;
        Storage ks = getKeyStore();
        // Returns null instead of throwing when the storage, the configuration or the URL is
        // missing.
        if(ks != null && drmConfiguration != null && drmConfiguration.licenseUrl != null) {
            DrmKeyStorage keyStorage = ks.get(drmConfiguration.licenseUrl);
            if(keyStorage != null) {
                res = keyStorage.keySetId;
            }
        }
        return res;
    }

    /**
     * Key type selection, restore and storage all go through this check, so changing it switches
     * every offline path together.
     */
    private boolean isOfflineEnabled() {
        boolean result = false;
        if(drmConfiguration != null) {
            String lid = drmConfiguration.licenseUrl;
            if(lid != null && !lid.isEmpty() && getKeyStore() != null) {
                result = true;
            }
        }
        return result;
    }

    private byte[] openDrmSession() throws MediaDrmException {
        byte[] sessionId;
        // Counted before the open attempt, so a failed open still increments it.
        openSessions++;
        // A NotProvisionedException from opening propagates to the caller, which decides whether
        // to provision or fail.
        sessionId = mediaDrm.openSessionWithRetry();
        Logger.debug(TAG, "Opened DRM session " + toHex(sessionId) +" Open sessions: " + openSessions);
        return sessionId;
    }

    /**
     * Called after provisioning and on key-required events. An OPENING session with an ID only
     * needs a key request; one without an ID is opened first. Sessions in other states are left
     * alone.
     */
    private void renewSessions() {
        for (final ManagedSession session : sessions.values()) {
            SessionData sessionData = session.sessionData;
            if (sessionData.state == DrmSession.STATE_OPENING) {
                // Still opening or waiting for provisioning
                if (sessionData.sessionId != null) {
                    sendKeyRequest(session, requestParams, session.forceKeyRequest);
                } else {
                    openKeySession(false, session);
                }
            } else if (sessionData.state == DrmSession.STATE_OPENED_WITH_KEYS) {
                // Sessions that already have keys are requested again too. This is how
                // provisioning and key-required events refresh licenses that are already loaded.
                Logger.info(TAG, "Requesting license after license renewal");
                if (sessionData.keyIds != null) {
                    // force recreations of the keyids
                    Logger.debug(TAG, "Clear supported KIDs for existing session");
                    // Clearing the key IDs makes this session match nothing until the next
                    // response fills them again.
                    sessionData.keyIds.clear();
                }
                if (sessionData.sessionId != null) {
                    // forceKeyRequest decides whether a stored offline license may be used instead
                    // of the network.
                    sendKeyRequest(session, requestParams, session.forceKeyRequest);
                } else {
                    openKeySession(false, session);
                }
            }
        }
    }

    private void provisionDevice() {
        // Provisioning uses the same callback as key requests, and its result goes to a
        // WorkerResultCallback bound to this manager.
        ProvisionHelper.provision(uuid, mediaDrm, callback, new WorkerResultCallback(this));
    }

    /**
     * Queries the key status of the active session.
     */
    private Map<String, String> queryActiveSessionKeyStatus() {
		// Key status always comes from the active session, whichever session is asking.
		final byte[] secureTimelineSession = activeSessionId;
		if(secureTimelineSession == null) {
			// Thrown when no DRM session has been opened yet, so callers such as handleKeyResponse
			// turn it into a session error.
			throw new IllegalStateException();
		}

    	final Map<String, String> queryKeyStatus = mediaDrm.queryKeyStatus(secureTimelineSession);
		return queryKeyStatus;
	}
    
    private void notifySessionClosed() {
    	for (DrmSessionCallback callback : PlayerSDK.getDrmComponents()) {
    		try {
    			callback.onSessionClosed();
    		} catch(Exception ex) {
                Logger.warn(TAG, "sessionClosed exception for " + callback.getClass().getName() + ": " + ex);
            }
    	}
    }

    /**
     * @return The {@link DrmSession#getError()} or null.
     */
    public DrmSessionException getSessionError() {
        synchronized (this) {
            return sessionError;
        }
    }

    /**
     * Used internally from the {@link RenewableSession} to update the configuration.
     *
     * @param newConfiguration
     */
    void updateDrmConfiguration(final DrmConfiguration newConfiguration) {
        this.drmConfiguration = newConfiguration;
        if (callback instanceof ConfigListener) {
            ((ConfigListener) callback).onEvent(this.drmConfiguration);
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData) {
        return canAcquireSession(drmInitData) ? FrameworkMediaCrypto.class : null;
    }

    @Override
    public DrmSession<FrameworkMediaCrypto> acquirePlaceholderSession(Looper playbackLooper, int trackType) {
        // Not supported right now.
        return null;
    }

    @Override
    public synchronized void close() {
        // Tears down only if something was acquired or a release is pending. mediaDrm is set to
        // null so that late responses are dropped in handleKeyResponse and the response handler.
        if(openCount > 0 || pendingRelease) {
            openCount = 0;
            pendingRelease = false;
            closeManager();
        }
        if(mediaDrm != null) {
            mediaDrm.releaseAsync();
            mediaDrm = null;
        }
        // Components are told of the close on every call, even when nothing was acquired.
        notifySessionClosed();
    }

    @Override
    public void release() {
    }

    @Override
    public DrmSession<FrameworkMediaCrypto> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
        // Public acquisitions always pass prefetch false, so they clear the prefetch flag of a
        // reused session whose keys are still loading.
        return acquireSessionInternal(playbackLooper, drmInitData, false);
    }

    @Override
    public synchronized boolean canAcquireSession(DrmInitData drmInitData) {

        // Example: scheme type "cbcs" is accepted only from API 24. A null, "cenc" or unknown
        // scheme type is accepted on any level.
        if(drmInitData.get(uuid) == null && getSchemeData(drmInitData) == null) {
            // getSchemeData has already run with its conversions and logging, so this check does
            // the same work as a real acquisition.
            return false;
        } else if (drmInitData.schemeType == null
                || C.CENC_TYPE_cenc.equals(drmInitData.schemeType)) {
            return true;
        } else if (!C.CENC_TYPE_cbc1.equals(drmInitData.schemeType)
                && !C.CENC_TYPE_cbcs.equals(drmInitData.schemeType)
                && !C.CENC_TYPE_cens.equals(drmInitData.schemeType)) {
            // Unknown scheme type, attempt to acquire whatever we get.
            return true;
        }
        // cbc1, cbcs and cens require API 24 or higher.
        return Util.SDK_INT >= 24;
    }

    /**
     * A decrypt error is worth a restart when the DRM reports the output link unprotected.
     */
    @Override
    public boolean isRestartEnabled() {
        return isHdcpUnprotected();
    }

    @Override
    public Throwable getLastError() {
        return getSessionError();
    }

    public boolean isHdcpUnprotected() {
    	
    	String hdcpLevel = null;
    	try {
    		hdcpLevel = mediaDrm.getPropertyString("hdcpLevel");
    	} catch(Exception ex) {
    		Logger.warn(TAG, "Unknown HDCP level");
    	}

    	Logger.debug(TAG, "HDCP level: " + hdcpLevel);

    	if(hdcpLevel == null)
    		return false;
    	
    	// A property that is missing or cannot be read reports false. Only "disconnected" or
    	// "unprotected", in any case, report true.
    	return "disconnected".equals(hdcpLevel.toLowerCase()) 
    		|| "unprotected".equals(hdcpLevel.toLowerCase());
    }

    @Override
    public synchronized void onSessionError(DrmSessionCallback listener, Exception ex) {
        // An error reported by any DRM component fails every session of this manager.
        for (final ManagedSession session : sessions.values()) {
            // Sessions are only marked here, not closed. reuseSession will no longer return them,
            // and a RenewableSession also runs its state bookkeeping.
            session.setState(DrmSession.STATE_ERROR);
        }
        setErrorFromException(ex);
    }

    @Override
    public synchronized void remove() throws Exception {
        if (this.drmConfiguration == null || this.drmConfiguration.licenseUrl == null) {
            throw new IllegalStateException(
                  "DrmConfiguration must be set and contain a non-null offline id in order to remove a license.");
        }

        final DrmKeyStorage offlineLicense = getOfflineLicense();
        if (offlineLicense == null || offlineLicense.keySetId == null) {
            throw new IllegalStateException(
                  "Cannot find the key for offlineId "
                        + this.drmConfiguration.licenseUrl
                        + " in the KeyStore");
        }

        // the key request is created via the already downloaded keyset id.
        final KeyRequest request = mediaDrm.getKeyRequest(offlineLicense.keySetId, null, MediaDrm.KEY_TYPE_RELEASE, this.requestParams);
        // The release round trip blocks the caller, and executeKeyRequest failures propagate to
        // it.
        final byte[] keyReleaseResponse = this.callback.executeKeyRequest(this.uuid, request);

        final byte[] noOptionsRequiredResponse = this.mediaDrm.provideKeyResponse(offlineLicense.keySetId, keyReleaseResponse);
        // The stored entry is removed only when the DRM returns an empty array. Otherwise it
        // stays, and no error is raised.
        if (noOptionsRequiredResponse.length == 0) {
            PlayerSDK.storage.remove(this.drmConfiguration.licenseUrl);
        }
    }

    /**
     * Opens a session if needed and loads the licenses for the given video and audio init data.
     */
    @Override
    public synchronized void onInitDataChanged(DrmInitData videoInitData, DrmInitData audioInitData) throws Exception {

        if (callback == null) {
            Logger.error(TAG, "Unable to store offline key: no loader callback specified!");
            return;
        }

        // Opens and, if needed, provisions synchronously on the caller's thread, unlike the
        // handler-driven path.
        if (activeSessionId == null) {
            try {
                activeSessionId = openDrmSession();
            } catch (NotProvisionedException e) {
                // Provision the device and open the session again
                try {
                    // Provisioning is done inline with the callback. Any failure, including a
                    // second open failure, is wrapped as a ProvisionException for the caller.
                    final ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
                    byte[] response = callback.executeProvisionRequest(uuid, provisionRequest);
                    mediaDrm.provideProvisionResponse(response);

                    activeSessionId = openDrmSession();
                } catch (Exception ex) {
                    throw new ProvisionHelper.ProvisionException(ex);
                }
            }
        }

        // The same key type rule as sendKeyRequest: offline whenever a license URL and a key store
        // exist.
        int myKeyType = isOfflineEnabled() ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING;
        Logger.debug(TAG, "License request key type: " + ((myKeyType == MediaDrm.KEY_TYPE_OFFLINE) ? "offline" : "streaming"));
        boolean keySetLoaded = false;

        // Video is loaded unless the track type is Audio. Audio is loaded only when the track type
        // is null or Audio.
        if(videoInitData != null && (trackType == null || trackType != PlayerComponent.TrackType.Audio)) {

            // Example: trackType Video loads video and skips audio, null loads both, and Audio
            // loads only audio.
            Logger.info(TAG, "Load license with video init data");
            // |= keeps the flag true once any load succeeds. An exception from storeOfflineKey
            // skips the remaining loads and propagates.
            keySetLoaded |= storeOfflineKey(videoInitData, myKeyType);
        }

        if(audioInitData != null && (trackType == null || trackType == PlayerComponent.TrackType.Audio)) {
            Logger.info(TAG, "Load license with audio init data");
            keySetLoaded |= storeOfflineKey(audioInitData, myKeyType);
        }

        // Audio-only content still loads a license when the track type excluded audio. Example:
        // type Video, no video data, audio present means audio is loaded here.
        if (!keySetLoaded && videoInitData == null && audioInitData != null) {
            Logger.info(TAG, "Load license with audio-only init data");
            keySetLoaded = storeOfflineKey(audioInitData, myKeyType);
        }

        if (keySetLoaded) {
            Logger.info(TAG, "License data loaded");
        }
    }
}
