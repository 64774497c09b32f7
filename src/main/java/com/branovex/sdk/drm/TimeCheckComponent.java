/*
 * Watches the current content's stored license for expiry while a DRM session is being set up.
 * onSessionCreated records the session manager and configuration, onInitData starts a repeating
 * check on a Handler bound to the calling thread's looper, and onSessionOpened cancels it. Each
 * check looks up the key stored under the configuration's license URL and reports an error to the
 * session manager once the wall clock passes its expiry.
 */
package com.branovex.sdk.drm;

import android.os.Handler;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmSessionCallback;
import com.branovex.android.drm.ExtendedDrmSessionManager;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

class TimeCheckComponent implements DrmSessionCallback {
    /**
     * Delay between checks in milliseconds, which is 300000 with the plugin's default.
     */
    final int intervalMs;
    Handler handler;
    Runnable checkTask;
    private DrmConfiguration sourceInfo;
    private ExtendedDrmSessionManager listener;

    public TimeCheckComponent(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    /**
     * Needs onSessionCreated to have run first, because the lookup and the error report use the
     * configuration and session manager it stores.
     */
    final void checkExpiry() {
        // Check general validity and key existence
        DrmKeyStorage key = currentLicense();
        if (key == null) return;
        if (key.keyValidUntilMs == -1 || key.syncLocalTime == -1) {
            // No expiry or time sync recorded for this key
            return;
        }
        long time = System.currentTimeMillis();
        // Expiry is compared against the raw wall clock, so a key stored with Long.MAX_VALUE never
        // trips this.
        if (time > key.keyValidUntilMs) {
            Logger.error("DrmTimingComponent", "Detected license timing mismatch!" +
                    " time: " + time +
                    ", keyValidUntilMs: " + key.keyValidUntilMs);
            // notify player of expired key
            listener.onSessionError(this, new BranovexPlayerException(2, 18, "The current license key expired"));
        }
    }

    private DrmKeyStorage currentLicense() {
        return PlayerSDK.storage.get(sourceInfo.licenseUrl);
    }

    @Override
    public void onSessionReleased() {
        // ignored
    }

    @Override
    public void onSessionCreated(ExtendedDrmSessionManager sessionManager, DrmConfiguration sourceInfo, PlayerController controller) {
        this.listener = sessionManager;
        this.sourceInfo = sourceInfo;
    }

    @Override
    public void onInitData(DrmInitData initData) {
        if (handler == null) {
            handler = new Handler();
        }
        // Runs the first check at once and the runnable then reposts itself; the null check stops
        // a second init data event from starting a parallel loop.
        if (checkTask == null) {
            checkTask = new TimeCheckRunnable(this);
            checkTask.run();
        }
    }

    @Override
    public void onSessionOpened(DrmSession<FrameworkMediaCrypto> session) {
        Handler handler = this.handler;
        if (handler != null) {
            // Clearing both fields lets a later onInitData start a fresh loop.
            handler.removeCallbacks(checkTask);
            this.handler = null;
            checkTask = null;
        }
    }

    @Override
    public void onSessionClosed() {
        // ignored
    }
}
