// Stand-in for Fabric Crashlytics (com.crashlytics.android): only what this project uses.
package com.crashlytics.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Crash reporter. Nothing is sent: keys, log lines and logged exceptions are kept here, in the
 * order received, so they can be read back.
 */
public final class Crashlytics {

    /** Custom keys, last value wins (Double, Integer, Boolean or String). */
    public static final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** Log lines as given to {@link #log(String)}. */
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    /** Non-fatal exceptions as given to {@link #logException(Throwable)}. */
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    private Crashlytics() {
    }

    public static void setDouble(String key, double value) {
        // Every key and its full value are kept here, whereas Crashlytics keeps at most 64 keys
        // and limits each pair to about 1 KB.
        keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void log(String message) {
        logs.add(message);
    }

    public static void logException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }
}
