/*
 * Wraps an SDK core and engine behind a synchronized public API. The constructor builds the core
 * from the init JSON. Only when the core reports it is initialized does it create the engine,
 * register the volume, idle-mode and time-change broadcast receivers, and start the call-tracking
 * queue. Each public call first queues itself on the tracker when one exists, then forwards a
 * string form of its argument to the core and logs SUCCESS or FAILED. Teardown runs on a separate
 * thread that takes this object's lock, so it starts only after any in-flight API call has
 * returned.
 */
package app.pendinguploads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import java.io.Closeable;

import org.json.JSONObject;

/**
 * Acts as the CAT listener passed to both the core and the engine, so their callbacks can start or
 * drop the call tracker.
 */
public class AppSdk implements SdkCallbacks.CatListener, Closeable {
    private Context context = null;
    private SdkEngine engine = null;
    private VolumeReceiver volumeReceiver = null;
    private IdleModeReceiver idleReceiver = null;
    private TimeChangeReceiver timeReceiver = null;
    private boolean closed = false;
    /**
     * Created once, when initialize gets past its argument checks. A Thread can be started only
     * once, so a close() after this thread has finished raises IllegalThreadStateException, which
     * close() catches and logs.
     */
    private CloseThread closeThread = null;
    /**
     * The core object. It is null before initialization, after a stop that ends the session, and
     * after teardown; every public call treats null as a failed initialization.
     */
    private SdkCore logger = null;
    /**
     * Non-null only between full initialization and either onCatDisabled or teardown; API calls
     * skip event queueing while it is null.
     */
    private ApiLogger catTracker = null;

    static boolean isLoggable(char level) {
        return LogConfig.isLoggable(level);
    }

    public static void setLogLevel(char level) {
        LogConfig.setLogLevel(level);
    }

    /**
     * Runs initialization under this object's lock so no API call can interleave with it.
     * Exceptions and errors are only logged, and only if the core was created, so a failed
     * construction leaves an object whose methods report "Failed initialization".
     */
    public AppSdk(Context context, JSONObject jsonInit, SdkOptions options) {
        boolean success = false;

        synchronized (this) {
            try {
                String jsonInitStr = null;
                // An empty JSON object becomes null so that initialize rejects it in the same way
                // as a missing one.
                if (jsonInit != null && jsonInit.length() > 0) {
                    jsonInitStr = jsonInit.toString();
                }

                success = initialize(context, jsonInitStr, options);
            }
            catch (Exception e) {
                if (logger != null) {
                    logger.log('E', "Nielsen AppSDK: constructor API - EXCEPTION : %s ", e.getMessage());
                }
            }
            catch (Error e) {
                if (logger != null) {
                    logger.log('E',"Nielsen AppSDK: constructor API - ERROR : %s ", e.getMessage());
                }
            }
            finally {
                if (logger != null) {
                    logger.log('D', "Nielsen AppSDK: constructor API - %s ", success ? "SUCCESS" : "FAILED");
                }
            }
        }
    }

    /**
     * Overridable factory; initialize obtains the engine only through this method.
     */
    SdkEngine createEngine(AppSdk apiClient, SdkCore logger, Context context, String json, SdkOptions options, SdkCallbacks.CatListener listener) {
        return new SdkEngine(apiClient, logger, context, json, options, listener);
    }

    IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    VolumeReceiver createVolumeReceiver(SdkCore logger, Context context) {
        return new VolumeReceiver(logger, context);
    }

    /**
     * Called only when supportsIdleMode reports API 23 or later, since the idle-mode broadcast
     * exists from that level; teardown unregisters under the same check.
     */
    @TargetApi(23)
    private void registerIdleReceiver() {
        if (logger != null) {
            logger.log('D', "Idle mode Register : AppSdk");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        idleReceiver = new IdleModeReceiver(logger);
        context.registerReceiver(idleReceiver, filter);
    }

    /**
     * Dereferences logger without a check; it is called only from initialize, after the core has
     * been created.
     */
    private void registerTimeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        timeReceiver = new TimeChangeReceiver(logger);
        context.registerReceiver(timeReceiver, filter);
        logger.log('D', "Registered broadcast receiver for device time change");
    }

    boolean supportsIdleMode() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    SdkCore createLogger(Context context, String json, SdkOptions options, SdkCallbacks.CatListener listener) {
        return new SdkCore(context, json, null, options, listener);
    }

    /**
     * A null argument is ignored, so the core cannot be cleared this way. The time receiver gets
     * the new core too, so its logging follows the replacement.
     */
    void setLogger(SdkCore logger) {
        if (logger != null) {
            this.logger = logger;
            if (timeReceiver != null) {
                timeReceiver.setLogger(logger);
            }
        }
    }

    /**
     * Returns false for null or empty JSON or a null context without touching any state. Otherwise
     * it creates the core and, if the core reports initialized, wires up the engine, the receivers
     * and the tracker in that order. Any throwable triggers close() and is rethrown, and a false
     * result also calls close().
     */
    boolean initialize(Context context, String json, SdkOptions options) {
        boolean success = true;

        try {
            // check arguments
            if ((json == null) || json.isEmpty()) {
                success = false;
            } else if (context == null) {
                success = false;
            } else {
                // assign member variables
                this.context = context;

                logger = createLogger(context, json, options, this);

                logger.log('D', "Nielsen AppSDK: constructor API - %s ", json);


                // Created before the initialized check so the failure path's close() has a thread
                // to start.
                closeThread = new CloseThread();

                if (logger.isInitialized()) {

                    engine = createEngine(this, logger, context, json, options, this);
                    // The core gets the engine reference before any API call can forward work to
                    // it.
                    logger.setEngine(engine);

                    IntentFilter filter = createIntentFilter();
                    // Volume changes arrive on this broadcast action string; there is no public
                    // constant for it.
                    filter.addAction("android.media.VOLUME_CHANGED_ACTION");

                    volumeReceiver = createVolumeReceiver(logger, this.context);
                    this.context.registerReceiver(volumeReceiver, filter);

                    // register for idle mode receiver starting Android M (API 23)
                    if (supportsIdleMode()) {
                        registerIdleReceiver();
                    }
                    registerTimeReceiver();

                    catTracker = new ApiLogger(logger);
                    // Queues events from now on; the worker that consumes them starts only in
                    // onCatEnabled.
                    catTracker.startQueue();
                } else {
                    if (isLoggable('E')) {
                        Log.e("NielsenAPPSDK",
                                "Nielsen AppSDK: constructor API - FAILED; initialization failed");
                    }
                    success = false;
                }
            }
        } catch (Throwable e) {
            close();
            throw e;
        }

        // On success both listeners receive status 0 and the core's init task runs, after all the
        // receivers are registered.
        if (success) {
            if (logger != null) {
                if (logger.getAppListener() != null) {
                    logger.getAppListener().onStatus(0, "App SDK was successfully initiated");
                }
                if (logger.getInternalListener() != null) {
                    logger.getInternalListener().onStatus(0, "App SDK was successfully initiated");
                }
                logger.getInitTask().execute();
            }
        } else {
            close();
        }

        return success;
    }

    @Override
    public synchronized void onCatEnabled() {
        if (logger != null) {
            logger.log('D', "CAT logging is enabled ! ");
            if (catTracker != null) {
                catTracker.startWorker();
                catTracker.setEnabled(true);
            }
        }
    }

    @Override
    public synchronized void onCatDisabled() {
        if (logger != null)
            logger.log('D', "CAT logging is disabled ! ");
        if (catTracker != null) {
            catTracker.stopQueue();
            catTracker = null;
        }
    }


    /**
     * Converts the object to text, with an empty object becoming null, and delegates. Failures are
     * logged and never thrown to the caller.
     */
    public synchronized void loadMetadata(JSONObject data) {
        boolean success = false;

        try {
            String metaDataStr = null;
            if (data != null && data.length() > 0) {
                metaDataStr = data.toString();
            }

            success = loadMetadataText(metaDataStr);
        } catch (Exception e) {
            if (logger != null)
                logger.log('E', "loadMetadata API - EXCEPTION : %s ",
                        e.getMessage());
        } finally {
            if (logger != null)
                logger.log('I', "loadMetadata API - %s ",
                        success ? "SUCCESS" : "FAILED");
        }
    }


    /**
     * The event is queued before validation, so even empty metadata is recorded. Returns true only
     * when the core exists, the text is non-empty and the core's loadMetadata accepts it.
     */
    boolean loadMetadataText(String metaDataStr) {
        boolean success = false;

        if (catTracker != null && !closed) {
            catTracker.queueEvent("loadMetadata", metaDataStr);
        }

        boolean emptyStr = (metaDataStr == null || metaDataStr.isEmpty());

        if (logger != null)
            logger.log('D', "Nielsen AppSDK: loadMetadata API - %s ",
                    emptyStr ? "EMPTY" : metaDataStr);

        if (logger == null) {
            if (isLoggable('E'))
                Log.e("NielsenAPPSDK",
                        "Nielsen AppSDK: loadMetadata API - Failed initialization");
        } else {
            if (emptyStr) {
                logger.log('E',
                        "Nielsen AppSDK: loadMetadata API - Metadata JSON empty or null");
            } else {
                success = logger.loadMetadata(metaDataStr);
            }
        }

        return success;
    }

    /**
     * Same conversion as loadMetadata: an empty or null object reaches playJson as null.
     */
    public synchronized void play(JSONObject content) {
        boolean success = false;

        try {

            String contentStr = null;
            if (content != null && content.length() > 0) {
                contentStr = content.toString();
            }

            success = playJson(contentStr);
        } catch (Exception e) {
            if (logger != null)
                logger.log('E', "Nielsen AppSDK: play API - EXCEPTION : %s ", e.getMessage());
        } finally {
            if (logger != null) logger.log('I', "Nielsen AppSDK: play API - %s ", success ? "SUCCESS" : "FAILED");
        }
    }

    /**
     * Unlike loadMetadata, empty input is not rejected. It is replaced by a default channel-name
     * JSON, so play with an empty object still reaches the core's play.
     */
    private boolean playJson(String json) {
        boolean success = false;

        if (catTracker != null && !closed) {
            catTracker.queueEvent("play", json);
        }

        boolean emptyJson = (json == null || json.isEmpty());

        if (logger != null)
            logger.log('D', "Nielsen AppSDK: play API - %s ", emptyJson ? "EMPTY" : json);

        if (logger == null) {
            if (AppSdk.isLoggable('E'))
                Log.e("NielsenAPPSDK", "Nielsen AppSDK: play API - Failed initialization");
        } else {
            if (emptyJson) {
                json = "{ \"nol_channelName\":\"defaultChannelName\" }";

                logger.log('D', "Nielsen AppSDK: play API - empty or null JSON; using default: %s ", json);
            }

            success = logger.play(json);
        }

        return success;
    }

    /**
     * The core's stop returns a pair of (success, session ended). When both are true, the core is
     * dropped and the engine closed, so every later call takes the "Failed initialization" path
     * until a new instance is built.
     */
    public synchronized void stop() {
        boolean success = false;
        boolean sessionEnded = false;

        if (catTracker != null && !closed) {
            catTracker.logEvent("stop");
        }

        if (logger != null)
            logger.log('I', "stop");

        try {
            if (logger == null) {
                if (isLoggable('E'))
                    Log.e("NielsenAPPSDK", "stop API - Failed initialization");
            } else {
                Pair<Boolean, Boolean> retVal = logger.stop();

                // A null pair leaves both flags false, which is logged as FAILED.
                if (retVal != null) {
                    success = retVal.first;
                    sessionEnded = retVal.second;

                    if (success && sessionEnded) {
                        logger = null;
                        if (engine != null) {
                            engine.close();
                            engine = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (logger != null)
                logger.log('E', "stop API - EXCEPTION : %s ",
                        e.getMessage());
        } finally {
            if (logger != null)
                logger.log('I', "stop API. %s",
                        (success ? "SUCCESS" : "FAILED") + (sessionEnded ? " - KILLED" : ""));
        }
    }

    /**
     * Forwards to the core's end; unlike stop, it never releases the core or the engine.
     */
    public synchronized void end() {
        boolean success = false;

        if (catTracker != null && !closed) {
            catTracker.logEvent("end");
        }

        try {
            if (logger == null) {
                if (isLoggable('E'))
                    Log.e("NielsenAPPSDK", "end API - Failed initialization");
            } else {
                success = logger.end();
            }
        } catch (Exception e) {
            if (logger != null)
                logger.log('E', "end API - EXCEPTION : %s ",
                        e.getMessage());
        } finally {
            if (logger != null)
                logger.log('I', "end API. %s",
                        success ? "SUCCESS" : "FAILED");
        }
    }

    /**
     * The position goes to the tracker and the core unchanged, with no range check here.
     */
    public synchronized void setPlayheadPosition(long position) {
        boolean success = false;

        if (catTracker != null && !closed) {
            catTracker.logEventWithValue("setPlayheadPosition", position);
        }

        try {
            if (logger == null) {
                if (isLoggable('E'))
                    Log.e("NielsenAPPSDK", "setPlayheadPosition API - Failed initialization");
            } else {
                success = logger.setPlayheadPosition(position);
            }
        } catch (Exception e) {
            if (logger != null)
                logger.log('E', "setPlayheadPosition API - EXCEPTION : %s ",
                        e.getMessage());
        } finally {
            if (logger != null)
                logger.log('I', "setPlayheadPosition API. %s",
                        success ? "SUCCESS" : "FAILED");
        }
    }

    @Override
    public synchronized void close() {
        try {
            // The isAlive check prevents a second start while teardown is running. Once the thread
            // has finished, isAlive is false and start throws, which is caught below.
            if (closeThread != null && !closeThread.isAlive()) {
                closeThread.start();
            }
        } catch (IllegalThreadStateException e) {
            if (logger != null) {
                logger.log('I', "IllegalThreadStateException occurred while starting sdk close thread. %s",
                        e.getLocalizedMessage());
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log('I', "Exception occurred while starting sdk close thread. %s ",
                        e.getLocalizedMessage());
            }
        }
    }

    /**
     * Teardown order: the tracker logs a final close event and stops, the engine closes, the core
     * stores "false" under its instance-number key and shuts down, then the receivers are
     * unregistered. An exception skips every remaining step in the try block.
     */
    class CloseThread extends Thread {
        public void run() {
            synchronized (AppSdk.this) {
                if (catTracker != null) {
                    catTracker.logEvent("close");
                    catTracker.stopQueue();
                    catTracker = null;
                }

                try {
                    if (engine != null) {
                        engine.close();
                        engine = null;
                    }

                    if (logger != null) {
                        logger.log('I', "close API");
                        AppInfo appIdentifier = logger.getAppInfo();
                        SettingsStore prefs = logger.getSettings();
                        if (prefs != null && appIdentifier != null) {
                            // The key is built from the instance number, e.g. instance 2 gives
                            // sdk_curInstanceNumber_2.
                            prefs.setValue("sdk_curInstanceNumber_" + appIdentifier.getInstanceNumber(), "false");
                        }
                        logger.shutdown();
                        logger = null;
                    }
                    if (context != null) {
                        if (volumeReceiver != null) {
                            context.unregisterReceiver(volumeReceiver);
                        }
                        // Uses the same API-level check as registration, so the idle receiver is
                        // unregistered only where it could have been registered.
                        if (supportsIdleMode() && idleReceiver != null) {
                            context.unregisterReceiver(idleReceiver);
                        }
                        if (timeReceiver != null) {
                            context.unregisterReceiver(timeReceiver);
                        }
                    }
                } catch (Exception exc) {
                    if (logger != null) {
                        logger.log('E', "close API - EXCEPTION : %s ",
                                exc.getMessage());
                    }
                }
            }
        }
    }

}
