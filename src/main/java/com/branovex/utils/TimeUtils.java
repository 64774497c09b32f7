/*
 * Static unit conversions between microseconds, milliseconds, seconds and nanoseconds, plus a
 * parser for position text. None of them keep state, so any can be called in any order. Integer
 * results use long arithmetic: division drops the remainder toward zero, and multiplication wraps
 * on overflow without an error.
 */
package com.branovex.utils;

/**
 * Conversions between time units. Integer conversions truncate toward zero.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Microseconds to milliseconds, e.g. 1,500,999 µs gives 1500 ms. */
    public static long usToMs(long timeUs) {
        // Negative values truncate toward zero as well, so -1,500 µs gives -1 ms, not -2.
        return timeUs / 1000L;
    }

    public static long msToMicros(long timeMs) {
        return timeMs * 1000L;
    }

    public static double microsToSeconds(long timeUs) {
        return timeUs / 1000000.0;
    }

    public static long secondsToMicros(double seconds) {
        // The cast drops any fraction of a microsecond, so 2.5 s gives 2,500,000 µs; a NaN input
        // casts to 0.
        return (long) (seconds * 1000000.0);
    }

    public static long secondsToMillis(long seconds) {
        return seconds * 1000L;
    }

    public static long millisToSeconds(long timeMs) {
        return timeMs / 1000L;
    }

    public static long nanosToMillis(long timeNs) {
        // Anything under a whole millisecond is dropped, so 999,999 ns gives 0.
        return timeNs / 1000000L;
    }

    /**
     * A content duration in microseconds as milliseconds, the unit the views draw with; e.g.
     * 90,000,000 µs gives 90,000 ms.
     */
    public static long normalizeDuration(long durationUs) {
        return usToMs(durationUs);
    }

    /**
     * A position text in milliseconds: a plain number is taken as milliseconds ("-5000" gives
     * -5000), a clock text "[-][h:]mm:ss[.SSS]" is converted ("1:30" gives 90,000).
     *
     * @throws NumberFormatException when the text is neither
     */
    public static long parseTime(String text) {
        String s = text.trim();
        // With no colon the text is a plain millisecond count, and Long.parseLong handles any sign
        // itself.
        if (s.indexOf(':') < 0) {
            return Long.parseLong(s);
        }
        // The sign is removed before splitting so that it applies to the whole sum, with "-1:30"
        // giving -90,000, rather than only to the first field.
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        String[] fields = s.split(":");
        if (fields.length > 3) {
            throw new NumberFormatException("Not a time: " + text);
        }
        // The last field is seconds and may carry a fraction, rounded to whole milliseconds. For
        // "1:02:03.5" this line gives 3,500, then the loop adds 2 × 60,000 and 1 × 3,600,000, for
        // a total of 3,723,500.
        long ms = Math.round(Double.parseDouble(fields[fields.length - 1]) * 1000.0);
        long factor = 60000L;
        for (int i = fields.length - 2; i >= 0; i--) {
            ms += Long.parseLong(fields[i]) * factor;
            factor *= 60L;
        }
        return negative ? -ms : ms;
    }
}
