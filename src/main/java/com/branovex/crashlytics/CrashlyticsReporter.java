/*
 * Forwards each Reporter call straight to the matching static Crashlytics method, so custom keys,
 * log lines and non-fatal exceptions sent through the tracing layer reach Crashlytics; only log
 * messages are rewritten on the way.
 */
package com.branovex.crashlytics;

import com.branovex.tracing.Reporter;
import com.crashlytics.android.Crashlytics;

/**
 * Reports data to crashlytics
 *
 */
public class CrashlyticsReporter implements Reporter {

    /**
     * Prefixes the tag in brackets, e.g. tag "Net" and message "timeout" give "[Net] timeout".
     */
    private static String formatMessage(String tag, String msg) {
        return String.format("[%s] %s", tag, msg);
    }

    @Override
    public void setDouble(String name, double value) {
        Crashlytics.setDouble(name, value);
    }

    @Override
    public void setInt(String name, int value) {
        Crashlytics.setInt(name, value);
    }

    @Override
    public void log(String tag, String message) {
        Crashlytics.log(formatMessage(tag, message));
    }

    @Override
    public void setBool(String name, boolean value) {
        Crashlytics.setBool(name, value);
    }

    @Override
    public void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    @Override
    public void setString(String tag, String message) {
        Crashlytics.setString(tag, message);
    }
}
