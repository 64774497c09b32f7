/*
 * Each level method passes straight to android.util.Log. The aliases only delegate, so changing a
 * level method changes its aliases too.
 */
package com.branovex.utils;

import android.util.Log;

/**
 * Static log facade of the SDK, writing to the Android log under the caller's tag. The short
 * names (d, i, w, e) and the spelled-out ones log at the same level.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, String.valueOf(message), throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, String.valueOf(message), throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    /** Same as {@link #debug(String, String)}. */
    public static void log(String tag, String message) { debug(tag, message); }

    /**
     * d, i, w and e are plain aliases of debug, info, warn and error.
     */
    public static void d(String tag, String message) { debug(tag, message); }

    public static void i(String tag, String message) { info(tag, message); }

    public static void w(String tag, String message) { warn(tag, message); }

    /**
     * Another alias of warn, with no throwable variant.
     */
    public static void warning(String tag, String message) { warn(tag, message); }

    public static void e(String tag, String message) { error(tag, message); }

    /**
     * The only short alias that also takes a throwable.
     */
    public static void e(String tag, String message, Throwable throwable) { error(tag, message, throwable); }
}
