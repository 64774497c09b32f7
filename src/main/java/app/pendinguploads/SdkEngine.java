/*
 * Runs the SDK's periodic upload work on one TaskScheduler built over the SDK core. The
 * constructor registers a pending-upload task that runs every 1000 ms. It adds an error uploader
 * that runs every 30000 ms only when the config has a non-empty "nol_errorURL". start() activates
 * both tasks by name, sends the EMM ping, then tells the CAT listener which state applies. close()
 * cancels both tasks before the scheduler itself.
 */
package app.pendinguploads;

import android.content.Context;

/**
 * The SDK's background worker: a TaskScheduler running the pending ping uploader and, when the
 * config names an error URL, the error ping uploader. start() (from the init task) switches them
 * on, sends the EMM ping and tells the CAT listener whether the config names a CAT URL.
 */
class SdkEngine {
    static final long PENDING_UPLOAD_PERIOD_MS = 1000;
    static final long ERROR_UPLOAD_PERIOD_MS = 30000;

    private final SdkCore core;
    private final SdkCallbacks.CatListener catListener;
    private final TaskScheduler scheduler;

    SdkEngine(AppSdk api, SdkCore core, Context context, String json, SdkOptions options, SdkCallbacks.CatListener listener) {
        this.core = core;
        this.catListener = listener;
        this.scheduler = new TaskScheduler(core);
        // The task object is not kept; this class reaches it only through the scheduler and its
        // name.
        new PendingUploadTask(scheduler, PENDING_UPLOAD_PERIOD_MS, core);
        if (hasValue("nol_errorURL")) {
            new ErrorPingUploader(scheduler, ERROR_UPLOAD_PERIOD_MS, core);
        }
    }

    /**
     * A missing key and an empty string both count as absent, so "nol_errorURL" set to "" leaves
     * the error uploader out.
     */
    private boolean hasValue(String key) {
        String value = core.getConfig().getDictionary().get(key);
        return value != null && !value.isEmpty();
    }

    void start() {
        scheduler.activate("AppPendingUpload");
        scheduler.activate("AppErrorLogUploader");
        new EmmPingSender(core).sendEmmPing();
        // With no listener the CAT check is skipped and neither callback fires.
        if (catListener != null) {
            if (hasValue("nol_catURL")) {
                catListener.onCatEnabled();
            } else {
                catListener.onCatDisabled();
            }
        }
    }

    /**
     * Wakes the pending uploader after a ping was stored; it goes dormant when the cache is empty.
     */
    void activatePendingUploads() {
        scheduler.activate("AppPendingUpload");
    }

    /**
     * Stops the tasks, waiting for a running one to finish, and the scheduler's thread.
     */
    void close() {
        // Tasks are cancelled first so that none is still running when the scheduler's thread
        // stops.
        scheduler.cancelTask("AppPendingUpload");
        scheduler.cancelTask("AppErrorLogUploader");
        scheduler.cancel();
    }
}
