/*
 * Keeps a process-wide list of reporters and forwards each call to all of them, in the order they
 * were added. Reporters can only be added, never removed.
 */
package com.branovex.tracing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static diagnostics trace of the SDK: log lines, exceptions and key/value properties, fanned out
 * to every registered {@link Reporter}. Without reporters every call does nothing.
 */
public final class Tracer {

    /**
     * Copy-on-write, so a forwarding loop walks a fixed snapshot while addReporter runs on another
     * thread.
     */
    private static final List<Reporter> reporters = new CopyOnWriteArrayList<>();

    private Tracer() {
    }

    public static void addReporter(Reporter reporter) {
        // No duplicate check: a reporter added twice receives every call twice.
        reporters.add(reporter);
    }

    /** A log line; a non-text value is written with String.valueOf. */
    public static void log(String tag, Object message) {
        // Converted once, not per reporter; a null message becomes "null".
        String text = String.valueOf(message);
        for (Reporter reporter : reporters) {
            reporter.log(tag, text);
        }
    }

    public static void logException(Throwable throwable) {
        for (Reporter reporter : reporters) {
            reporter.logException(throwable);
        }
    }

    public static void setString(String key, String value) {
        for (Reporter reporter : reporters) {
            reporter.setString(key, value);
        }
    }

    /** Same as {@link #setString(String, String)}. */
    public static void setAttribute(String key, String value) { setString(key, value); }

    /** A number property: an int when the value fits one, a double otherwise. */
    public static void setValue(String key, long value) {
        for (Reporter reporter : reporters) {
            // The value fits when the round trip through int keeps it: 5,000 goes to setInt, while
            // 5,000,000,000 goes to setDouble as 5.0E9.
            if (value == (int) value) {
                reporter.setInt(key, (int) value);
            } else {
                reporter.setDouble(key, value);
            }
        }
    }
}
