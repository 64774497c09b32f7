/*
 * Serves as both the ExoPlayer DRM session manager and the one session it hands out, acquiring
 * licenses through a native instance created in the constructor and disposed in finalize. The
 * first acquireSession starts an AsyncTask that calls the native loadLicense, and onPostExecute
 * stores the resulting state code. Sessions are reference counted under lock: release only marks
 * the manager pending once the count reaches zero, and close resets the state and cancels any
 * running fetch. onInitDataChanged instead runs the same fetch synchronously and stores an offline
 * key set ID.
 */
package com.branovex.sdk.oma;

import android.os.AsyncTask;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmSessionCallback;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.ExtendedDrmSessionManager;
import com.branovex.android.drm.Storage;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class OmaDrmSessionManager extends DrmSession<FrameworkMediaCrypto>
        implements ExtendedDrmSessionManager<FrameworkMediaCrypto> {
    private final DrmTodayConfiguration licenseRequest;
    private final PlayerController player;
    /**
     * Guards the session count, the pending flag and the state updates made from the session
     * methods and the fetch task callbacks.
     */
    private final Object lock = new Object();
    private long handle;
    /**
     * One of the codes named by stateName. It starts at 0 so the first acquireSession can begin a
     * fetch.
     */
    private int licenseState;
    /**
     * Last failure recorded by the fetch task; getError wraps it.
     */
    private DrmTodayException error;
    private LicenseFetchTask licenseTask;
    /**
     * Set when the count drops to zero, so a prompt reacquire reuses the current license instead
     * of fetching again.
     */
    private boolean pendingRelease;
    private int openCount;

    public OmaDrmSessionManager(final DrmTodayConfiguration request, final PlayerController player) {
        this.player = player;
        this.licenseState = 0;
        this.licenseRequest = request;
        this.createInstance();
        if (player != null) {
            player.addDrmListener(this);
            // -1 keeps the current timeouts; any other value replaces the one HttpClientImpl reads
            // from OmaPlugin for every later request.
            if (player.getPlaybackInfo().drmConnectionTimeoutMs != -1) {
                OmaPlugin.setConnectTimeout(player.getPlaybackInfo().drmConnectionTimeoutMs);
            }
            if (player.getPlaybackInfo().drmReadTimeoutMs != -1) {
                OmaPlugin.setReadTimeout(player.getPlaybackInfo().drmReadTimeoutMs);
            }
        }
    }

    /**
     * Maps state codes to log names. The codes are not in lifecycle order: 1 is Error and 2 is
     * Opening.
     */
    private String stateName(final Integer n) {
        switch (n) {
            case 0: {
                return "Closed";
            }
            case 2: {
                return "Opening";
            }
            case 1: {
                return "Error";
            }
            case 3: {
                return "Opened";
            }
            case 4: {
                return "Opened with keys";
            }
            default: {
                return "Unknown[" + n + "]";
            }
        }
    }

    private void resetState() {
        // Acts only when the state is not already closed. cancel(true) interrupts a running fetch,
        // and AsyncTask then calls onCancelled rather than onPostExecute, so the cancelled result
        // is not written back.
        if (this.licenseState != 0) {
            this.licenseState = 0;
            Logger.debug("OmaDrmSessionManager", "Updating OMA license state to " + this.stateName(this.licenseState));
            if (this.licenseTask != null) {
                this.licenseTask.cancel(true);
            }
        }
    }

    private void releaseSession(final DrmSession<FrameworkMediaCrypto> drmSession) {
        synchronized (this.lock) {
            // The count never goes below zero, so extra release calls are absorbed.
            if (this.openCount > 0) {
                --this.openCount;
            }
            Logger.debug("OmaDrmSessionManager", "Release session, open count is " + this.openCount);
            // Nothing is torn down at zero. For example, acquire gives count 1 and starts a fetch;
            // release gives 0 and pending; acquiring again sees pending, starts no new fetch and
            // gives count 1.
            if (this.openCount == 0) {
                this.pendingRelease = true;
                Logger.debug("OmaDrmSessionManager", "Set session to pending release");
            }
        }
    }

    /**
     * Saves the key set ID under the configuration's license URL and reports success. A null ID,
     * an empty license URL or missing storage is logged and returns false.
     */
    private boolean storeOfflineKey(final byte[] byteArray) {
        String message = null;
        if (byteArray == null) {
            message = "Unable to store offline key: no keySetID";
        } else if (this.licenseRequest.licenseUrl == null || this.licenseRequest.licenseUrl.isEmpty()) {
            message = "Unable to store offline key: no offline ID provided!";
        } else if (this.getOfflineStorage() != null) {
            Logger.debug("OmaDrmSessionManager", "Storing key set ID for " + this.licenseRequest.licenseUrl);
            this.getOfflineStorage().storeKey(this.licenseRequest.licenseUrl, new DrmKeyStorage(byteArray));
            return true;
        } else {
            message = "Unable to store offline key: no offline storage supported!";
        }
        Logger.error("OmaDrmSessionManager", message);
        return false;
    }

    /**
     * Turns an InvalidResponse message into a license error. A null or bare-prefix message gives
     * code 1; otherwise the text between the Error message (' marker (16 characters long) and the
     * last ') is kept, minus a test-authorization prefix. For example, InvalidResponse: Error
     * message ('Test authorization failed: bad token') gives the detail bad token; with no marker
     * the detail stays null.
     */
    private static DrmTodayException toLicenseException(final String s) {
        if (s == null || s.equals("InvalidResponse: ")) {
            return new DrmTodayException("Invalid request send to DRMtoday", 1);
        }
        String substring = null;
        final int index = s.indexOf("Error message ('");
        if (index >= 0) {
            final int lastIndex = s.lastIndexOf("')");
            if (lastIndex >= 0) {
                substring = s.substring(index + 16, lastIndex).replace("Test authorization failed: ", "");
            }
        }
        return new DrmTodayException("The license request could not be authorized", 2, substring);
    }

    /**
     * Derives the stored key ID from asset and variant: asset a1 and variant v2 give a1_v2, either
     * one alone is used as is, and neither gives null, which storeOfflineKey rejects. The bytes
     * use the platform default charset.
     */
    private byte[] buildKeyId() {
        String string = null;
        if (this.licenseRequest.assetId != null) {
            string = this.licenseRequest.assetId;
        }
        if (this.licenseRequest.variantId != null) {
            if (string != null) {
                string = string + "_" + this.licenseRequest.variantId;
            } else {
                string = this.licenseRequest.variantId;
            }
        }
        return (string != null) ? string.getBytes() : null;
    }

    private Storage getOfflineStorage() {
        return PlayerSDK.storage;
    }

    private void startLicenseAcquisition() {
        // Only a closed manager starts a fetch, so an opening, opened or failed state is not
        // refetched until close resets it. The only caller, acquireSession, already holds lock.
        if (this.licenseState == 0) {
            this.licenseState = 2;
            Logger.debug("OmaDrmSessionManager", "Updating OMA license state to " + this.stateName(this.licenseState));
            (this.licenseTask = new LicenseFetchTask()).execute(new Object[0]);
        }
    }

    private String getWorkingDirectory() {
        return OmaPlugin.getStorageDirectory();
    }

    /**
     * Fetches and loads the license in native code. A normal return counts as success, and
     * exceptions are mapped by doInBackground to DRM errors.
     */
    private native void loadLicense(final String environment, final String userId, final String sessionId, final String merchant, final String assetId, final String variantId, final String authToken, final String customData, final boolean offline, final String[] extraParameters);

    @Override
    public void onSessionError(final DrmSessionCallback drmSessionCallback, final Exception ex) {
    }

    @Override
    public void onInitDataChanged(final DrmInitData drmInitData, final DrmInitData drmInitData2) throws Exception {
        // Runs the fetch on the calling thread while holding lock, so getState waits until it
        // finishes. Because onPostExecute is bypassed, the keys-loaded event is sent here, and
        // only this path stores an offline key set ID.
        synchronized (this.lock) {
            this.licenseState = 2;
            Logger.debug("OmaDrmSessionManager", "Updating OMA license state to " + this.stateName(this.licenseState));
            this.licenseTask = new LicenseFetchTask();
            this.licenseState = this.licenseTask.doInBackground(new Object[0]);
            this.licenseTask = null;
            Logger.info("OmaDrmSessionManager", "License data loaded");
            if (this.licenseState == 4) {
                this.player.getEventDispatcher().notifyDrmKeysLoaded();
                if (!this.storeOfflineKey(this.buildKeyId())) {
                    Logger.error("OmaDrmSessionManager", "Failed to store license");
                }
            }
        }
    }

    @Override
    public void acquire() {
    }

    @Override
    public DrmSession<FrameworkMediaCrypto> acquirePlaceholderSession(final Looper looper, final int n) {
        return null;
    }

    /**
     * Returns this object as the session. A fetch starts only for the first acquire after
     * construction or close; reacquiring simply cancels a pending release.
     */
    @Override
    public DrmSession<FrameworkMediaCrypto> acquireSession(final Looper looper, final DrmInitData drmInitData) {
        synchronized (this.lock) {
            if (this.openCount == 0 && !this.pendingRelease) {
                this.startLicenseAcquisition();
            }
            this.pendingRelease = false;
            ++this.openCount;
            Logger.debug("OmaDrmSessionManager", "Acquired session, open count is " + this.openCount);
            return this;
        }
    }

    @Override
    public boolean canAcquireSession(final DrmInitData drmInitData) {
        return true;
    }

    native void clearCache();

    @Override
    public void close() {
        synchronized (this.lock) {
            // Drops every open reference at once and resets the state, which also cancels an
            // in-flight fetch. A manager with nothing open or pending is left alone.
            if (this.openCount > 0 || this.pendingRelease) {
                this.openCount = 0;
                this.pendingRelease = false;
                Logger.debug("OmaDrmSessionManager", "Closing all sessions, open count is " + this.openCount);
                this.resetState();
            }
        }
    }

    protected native void createInstance();

    protected native void disposeInstance();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the native instance made in the constructor when the object is collected.
        this.disposeInstance();
    }

    @Override
    public DrmSessionException getError() {
        // Wraps the last failure stored by the fetch task.
        return new DrmSessionException(this.error);
    }

    @Override
    public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(final DrmInitData drmInitData) {
        // canAcquireSession always returns true, so this always yields FrameworkMediaCrypto.
        return this.canAcquireSession(drmInitData) ? FrameworkMediaCrypto.class : null;
    }

    @Override
    public FrameworkMediaCrypto getMediaCrypto() {
        return null;
    }

    @Override
    public byte[] getOfflineLicenseKeySetId() {
        final Storage offlineStorage = this.getOfflineStorage();
        if (offlineStorage != null && this.licenseRequest.licenseUrl != null) {
            // Returns the key set ID stored under the license URL, where storeOfflineKey saved it.
            return offlineStorage.get(this.licenseRequest.licenseUrl).keySetId;
        }
        return null;
    }

    @Override
    public int getState() {
        synchronized (this.lock) {
            return this.licenseState;
        }
    }

    @Override
    public int getState(final byte[] array) {
        // The given ID is ignored, because the manager keeps a single state.
        return this.getState();
    }

    @Override
    public void prepare() {
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        return new HashMap<String, String>();
    }

    @Override
    public void release() {
        // This object is the session, so releasing it counts down the manager's references.
        this.releaseSession(this);
    }

    @Override
    public void remove() throws Exception {
        throw new UnsupportedOperationException("License removal for OMA not currently supported.");
    }

    private class LicenseFetchTask extends AsyncTask<Object, Integer, Integer> {
        @Override
        protected void onPostExecute(final Integer n) {
            synchronized (OmaDrmSessionManager.this.lock) {
                // AsyncTask runs this on the main thread after doInBackground. The result becomes
                // the state, and a state of 4 fires the keys-loaded event.
                OmaDrmSessionManager.this.licenseState = n;
                Logger.debug("OmaDrmSessionManager", "Updating OMA license state to " + OmaDrmSessionManager.this.stateName(n));
                OmaDrmSessionManager.this.licenseTask = null;
                if (OmaDrmSessionManager.this.licenseState == 4) {
                    OmaDrmSessionManager.this.player.getEventDispatcher().notifyDrmKeysLoaded();
                }
            }
        }

        @Override
        protected Integer doInBackground(final Object... array) {
            // Every failure becomes state 1 with error set, except an interrupt, which returns 0
            // so a later acquireSession can start again.
            try {
                Logger.debug("OmaDrmSessionManager", "Getting OMA license");
                return this.acquireLicense();
            } catch (InterruptedException ex) {
                return 0;
            } catch (DrmTodayException error) {
                OmaDrmSessionManager.this.error = error;
                return 1;
            } catch (IOException ce) {
                // An IOException carrying a DrmTodayException, as executeGet builds it, keeps that
                // error; any other becomes a generic code 4 error.
                if (ce.getCause() == null || !(ce.getCause() instanceof DrmTodayException)) {
                    OmaDrmSessionManager.this.error = new DrmTodayException("Unable to acquire license", 4, ce);
                } else {
                    OmaDrmSessionManager.this.error = (DrmTodayException) ce.getCause();
                }
                return 1;
            } catch (NullPointerException ce) {
                // NullPointerException messages are matched as error names: known names map to
                // specific errors, InvalidResponse text is parsed by toLicenseException, and
                // anything else becomes a generic error.
                if (ce.getMessage().equals("KeyNotFoundException")) {
                    OmaDrmSessionManager.this.error = new DrmTodayException("License Key not found", 3);
                } else if (ce.getMessage().startsWith("InvalidResponse")) {
                    OmaDrmSessionManager.this.error = toLicenseException(ce.getMessage());
                } else if (ce.getMessage().equals("CertificateChainException")) {
                    OmaDrmSessionManager.this.error = new DrmTodayException("Invalid Certificate Chain", 5);
                } else if (ce.getMessage().equals("DeviceTimeError")) {
                    OmaDrmSessionManager.this.error = new DrmTodayException("Device Time Error", 0);
                } else if (ce.getMessage().equals("DeviceActivationError")) {
                    OmaDrmSessionManager.this.error = new DrmTodayException("Device Activation Time Error", 0);
                } else {
                    OmaDrmSessionManager.this.error = new DrmTodayException("An error occurred during license acquisition", 0, ce);
                }
                return 1;
            } catch (Exception ce) {
                OmaDrmSessionManager.this.error = new DrmTodayException("An error occurred during license acquisition", 0, ce);
                return 1;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task so resetState has nothing left to cancel.
            OmaDrmSessionManager.this.licenseTask = null;
        }

        private Integer acquireLicense() throws IOException, DrmTodayException, InterruptedException {
            String[] array;
            // Null tags become an empty array, so the native call always receives an array.
            if (OmaDrmSessionManager.this.licenseRequest.tags == null) {
                array = new String[0];
            } else {
                array = new String[OmaDrmSessionManager.this.licenseRequest.tags.size()];
            }
            String[] array2 = array;
            if (OmaDrmSessionManager.this.licenseRequest.tags != null) {
                array2 = OmaDrmSessionManager.this.licenseRequest.tags.toArray(array2);
            }
            // The offline flag is true whenever a license URL is set, and the configuration's JSON
            // is passed as the custom data.
            OmaDrmSessionManager.this.loadLicense(OmaDrmSessionManager.this.licenseRequest.url,
                    OmaDrmSessionManager.this.licenseRequest.userId,
                    OmaDrmSessionManager.this.licenseRequest.sessionId,
                    OmaDrmSessionManager.this.licenseRequest.merchant,
                    OmaDrmSessionManager.this.licenseRequest.assetId,
                    OmaDrmSessionManager.this.licenseRequest.variantId,
                    OmaDrmSessionManager.this.licenseRequest.userToken,
                    OmaDrmSessionManager.this.licenseRequest.toJson(),
                    OmaDrmSessionManager.this.licenseRequest.licenseUrl != null,
                    array2);
            // Reaching this line without an exception counts as opened with keys.
            return 4;
        }
    }
}
