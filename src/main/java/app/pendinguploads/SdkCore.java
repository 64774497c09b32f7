/*
 * Construction builds the parts in dependency order and sets initialized only when all of them
 * exist; every API method checks that flag and returns false otherwise. The API methods share the
 * channel, metadata and segment fields under this object's lock: setPlayheadPosition widens the
 * segment, and loadMetadata, stop and end pass it to queueSegment, which writes an unbuilt ping to
 * the cache and wakes the engine. setEngine must come before the init task runs for the engine to
 * start.
 */
package app.pendinguploads;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's central object. It parses the init JSON into the config, owns the settings, the ping
 * cache, the request manager, the ping manager and the processors, and turns the API calls into
 * measurement pings: the playhead positions seen between play/loadMetadata and stop, end or the
 * next loadMetadata make one ping, stored in the PENDING table for the pending uploader. It also
 * writes the SDK's log and keeps its coded errors for the error pings.
 */
class SdkCore {
    static final String TAG = "NielsenAPPSDK";
    /** Type of a cached ping whose URL its processor still has to build. */
    static final int PING_TYPE_UNBUILT = 7;

    /**
     * Shared by every SdkCore in the process and incremented only after the appid check, so the
     * numbers count initialized instances from 1.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    private final SdkCallbacks.StatusListener internalListener;
    private final SdkCallbacks.StatusListener appListener;
    private final AppLogger appLogger = new AppLogger();
    private AppInfo appInfo = null;
    private Config config = null;
    private PreferenceStore prefs = null;
    private SettingsStore settings = null;
    private DeviceInfo deviceInfo = null;
    private PingCache cache = null;
    private RequestManager requestManager = null;
    private PingManager pingManager = null;
    private ProcessorManager processorManager = null;
    private EventSender transmitter = null;
    /**
     * Volatile because it is set and read on different threads; readers copy it once into a local
     * before use.
     */
    private volatile SdkEngine engine = null;
    private volatile boolean initialized = false;

    private JSONObject channel = null;
    private JSONObject metadata = null;
    /**
     * Segment state, guarded by the synchronized API methods; -1 means no playhead has been seen
     * since the last ping.
     */
    private long segmentStart = -1;
    private long segmentEnd = -1;

    /**
     * Initialized only when json is a JSON object with a non-empty "appid".
     */
    SdkCore(Context context, String json, SdkCallbacks.StatusListener internalListener, final SdkOptions options,
            SdkCallbacks.CatListener catListener) {
        this.internalListener = internalListener;
        // Null when no options are given; otherwise each event reaches the app with the current
        // time added.
        this.appListener = (options == null) ? null : new SdkCallbacks.StatusListener() {
            @Override
            public void onStatus(int code, String message) {
                options.onAppSdkEvent(DeviceInfo.getCurrentTime(), code, message);
            }
        };
        try {
            JSONObject init = new JSONObject(json);
            String appId = init.optString("appid", "");
            if (appId.isEmpty()) {
                log('E', "Init JSON has no appid");
                // Leaves initialized false and every part null, so all later API calls return
                // false.
                return;
            }
            appInfo = new AppInfo(instanceCounter.incrementAndGet());
            config = new Config(init, this);
            prefs = new PreferenceStore(context, this);
            settings = new SettingsStore(prefs);
            settings.setValue("appid", appId);
            // Marks this instance current; isSuppressed reads this key, and only a later "false"
            // makes stop report the session as ended.
            settings.setValue("sdk_curInstanceNumber_" + appInfo.getInstanceNumber(), "true");
            // Needs settings first, because it reads or creates the stored device id through them.
            deviceInfo = new DeviceInfo(settings, appInfo.getInstanceNumber());
            cache = new PingCache(context, this);
            // One worker thread, so HTTP requests go out one at a time.
            requestManager = new RequestManager(1, this);
            pingManager = new PingManager(settings, appInfo);
            processorManager = new ProcessorManager(config, this);
            transmitter = new EventSender(this);
            // Set last, so it is true only when every part above exists.
            initialized = true;
        } catch (JSONException e) {
            log(e, 'E', "Init JSON could not be parsed");
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    void setEngine(SdkEngine engine) {
        this.engine = engine;
    }

    SdkCallbacks.StatusListener getAppListener() {
        return appListener;
    }

    SdkCallbacks.StatusListener getInternalListener() {
        return internalListener;
    }

    /**
     * Marks the pings ready to go out and starts the engine.
     */
    InitTask getInitTask() {
        return new InitTask();
    }

    class InitTask {
        void execute() {
            // Ready is set before the engine starts, so the upload side already sees it once the
            // engine runs.
            if (pingManager != null) {
                pingManager.setReady();
            }
            SdkEngine current = engine;
            // When no engine was set yet, nothing starts, and a later setEngine does not start it
            // either.
            if (current != null) {
                current.start();
            }
        }
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    SettingsStore getSettings() {
        return settings;
    }

    Config getConfig() {
        return config;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    EventSender getTransmitter() {
        return transmitter;
    }

    AppLogger getAppLogger() {
        return appLogger;
    }

    PingManager getPingManager() {
        return pingManager;
    }

    PingCache getCache() {
        return cache;
    }

    RequestManager getRequestManager() {
        return requestManager;
    }

    ProcessorManager getProcessorManager() {
        return processorManager;
    }

    /**
     * Called after a ping was stored for the pending uploader.
     */
    void onPingQueued() {
        SdkEngine current = engine;
        if (current != null) {
            // Without an engine, the ping just stays in the cache.
            current.activatePendingUploads();
        }
    }

    /**
     * Starts viewing of a channel ({"channelName": ..., "videoUrl": ...}).
     */
    synchronized boolean play(String json) {
        if (!initialized) {
            return false;
        }
        JSONObject obj = parse(json, "play");
        if (obj == null) {
            return false;
        }
        // play only replaces the channel; it does not close the current segment.
        channel = obj;
        return true;
    }

    /**
     * Sets the content or ad now viewed. The segment viewed before it becomes a ping.
     */
    synchronized boolean loadMetadata(String json) {
        if (!initialized) {
            return false;
        }
        JSONObject obj = parse(json, "loadMetadata");
        if (obj == null) {
            return false;
        }
        // Queued before the metadata is replaced, so the closing ping carries the previous
        // content's values.
        queueSegment("loadMetadata");
        metadata = obj;
        return true;
    }

    synchronized boolean setPlayheadPosition(long position) {
        if (!initialized) {
            return false;
        }
        // Positions are refused while no metadata is loaded, so a segment always belongs to some
        // metadata.
        if (metadata == null) {
            log('W', "setPlayheadPosition: no metadata loaded");
            return false;
        }
        // The first position after a ping starts the segment, and every call moves its end.
        // Example: 10, 11, 15 give 10 to 15; positions are not sorted, so 20 then 5 give 20 to 5.
        if (segmentStart < 0) {
            segmentStart = position;
        }
        segmentEnd = position;
        return true;
    }

    /**
     * The segment viewed so far becomes a ping. Returns (success, session ended); the session
     * ends when this instance is suppressed.
     */
    synchronized Pair<Boolean, Boolean> stop() {
        if (!initialized) {
            return new Pair<Boolean, Boolean>(false, false);
        }
        queueSegment("stop");
        return new Pair<Boolean, Boolean>(true, pingManager.isSuppressed());
    }

    /**
     * The segment viewed so far becomes a ping, and the channel and metadata are cleared.
     */
    synchronized boolean end() {
        if (!initialized) {
            return false;
        }
        queueSegment("end");
        // Cleared after queuing, so the final ping still carries them; positions are refused until
        // the next loadMetadata.
        metadata = null;
        channel = null;
        return true;
    }

    private JSONObject parse(String json, String api) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            // Catching NullPointerException too keeps a null argument from escaping the API call.
            log(e, 'E', "%s: invalid JSON", api);
            return null;
        }
    }

    /**
     * Stores the ping for the segment from the first to the last playhead seen since the last
     * one: the channel and metadata values, nol_event, nol_segStart and nol_segEnd.
     */
    private void queueSegment(String event) {
        // Without metadata, or without a playhead since the last ping, nothing is stored.
        if (metadata == null || segmentStart < 0) {
            return;
        }
        long start = segmentStart;
        long end = segmentEnd;
        // Reset before the processor check, so a dropped segment is not carried into the next
        // ping.
        segmentStart = -1;
        segmentEnd = -1;
        if (processorManager.findProcessor(ProcessorManager.MEASUREMENT) == null) {
            log('W', "No collection URL configured; %s ping dropped", event);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            // Channel values go in first, so metadata overrides a shared key, and the nol_ values
            // set next override both.
            copy(channel, payload);
            copy(metadata, payload);
            payload.put("nol_event", event);
            payload.put("nol_segStart", start);
            payload.put("nol_segEnd", end);
            // Stored as PENDING with the unbuilt type: the payload is the JSON the measurement
            // processor's ParamSet will load, the category is the metadata's "type" or "", and the
            // label is the event name.
            long id = cache.insert(PingCache.PENDING, ProcessorManager.MEASUREMENT, PING_TYPE_UNBUILT,
                    DeviceInfo.getCurrentTime(), payload.toString(), metadata.optString("type", ""), event);
            log('D', "Queued %s ping %d for segment %d-%d", event, id, start, end);
            onPingQueued();
        } catch (JSONException e) {
            log(e, 'E', "Could not build the %s ping", event);
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * Stops sending and releases the cache and the preferences listener.
     */
    void shutdown() {
        // Cleared first, so API calls return false from here on; the parts are kept but closed.
        initialized = false;
        if (requestManager != null) {
            requestManager.close();
        }
        if (cache != null) {
            cache.close();
        }
        if (prefs != null) {
            prefs.unregisterListener(prefs.prefsListener);
        }
    }

    void log(char level, String format, Object... args) {
        write(level, null, format, args);
    }

    /**
     * Also keeps the line under code for the error pings.
     */
    void log(int code, char level, String format, Object... args) {
        // The message is recorded whether or not its level reaches the Android log.
        appLogger.record(code, write(level, null, format, args));
    }

    void log(Throwable t, char level, String format, Object... args) {
        write(level, t, format, args);
    }

    void log(Throwable t, int code, char level, String format, Object... args) {
        appLogger.record(code, write(level, t, format, args));
    }

    void logException(Throwable t, char level, String format, Object... args) {
        write(level, t, format, args);
    }

    private String write(char level, Throwable t, String format, Object... args) {
        String message = format(format, args);
        if (t != null) {
            // A throwable is appended as " : " plus its toString.
            message = message + " : " + t;
        }
        if (LogConfig.isLoggable(level)) {
            Log.println(priority(level), TAG, message);
        }
        return message;
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            // Without args the format is returned as is, so a literal '%' in it is kept.
            return format;
        }
        try {
            // Locale.US keeps digits and separators the same on every device.
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A format that does not match its args falls back to the raw format text.
            return format;
        }
    }

    private static int priority(char level) {
        switch (Character.toUpperCase(level)) {
            case 'V':
                return Log.VERBOSE;
            case 'D':
                return Log.DEBUG;
            case 'W':
                return Log.WARN;
            case 'E':
                return Log.ERROR;
            default:
                // 'I' lands here; other letters never reach this method, because write calls it
                // only after isLoggable accepts the level.
                return Log.INFO;
        }
    }
}
