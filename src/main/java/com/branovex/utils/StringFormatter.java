/*
 * Static formatting helpers whose unit and time formats use Locale.ENGLISH, so the decimal point
 * and digits do not change with the device locale. The formatDuration variants and the TimeUnit
 * overload all route to formatTime.
 */
package com.branovex.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Texts shown on screens and in logs: bitrates, byte counts, times and joined lists.
 */
public final class StringFormatter {

    /**
     * The index is the number of divisions by 1024; the loop stops at TB, the last entry.
     */
    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private StringFormatter() {
    }

    public static String format(Locale locale, String format, Object... args) {
        // Takes the locale explicitly, so the caller decides how numbers are written.
        return String.format(locale, format, args);
    }

    /**
     * Bits per second in decimal units: 500 gives "500 bps", 128,000 gives "128.0 kbps" and
     * 2,500,000 gives "2.50 Mbps".
     */
    public static String formatBitrate(long bitsPerSecond) {
        // The magnitude picks the unit, so negatives work too: -2,500,000 gives "-2.50 Mbps".
        long abs = Math.abs(bitsPerSecond);
        if (abs >= 1000000L) {
            // Rounding happens after the unit is chosen: 999,999 stays below the Mbps bound and
            // gives "1000.0 kbps".
            return String.format(Locale.ENGLISH, "%.2f Mbps", bitsPerSecond / 1000000.0);
        } else if (abs >= 1000L) {
            return String.format(Locale.ENGLISH, "%.1f kbps", bitsPerSecond / 1000.0);
        }
        // Below 1000 the integer is printed as is.
        return bitsPerSecond + " bps";
    }

    /**
     * Bytes in binary units: 512 gives "512 B", 1536 gives "1.50 KB" and 6,553,600 gives
     * "6.25 MB".
     */
    public static String formatBytes(long bytes) {
        double value = bytes;
        int unit = 0;
        // For example, 6,553,600 / 1024 = 6,400 and / 1024 again = 6.25, which is MB. Past TB the
        // value just grows: 2^50 gives "1024.00 TB".
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            // No division happened, so the exact integer is printed without decimals.
            return bytes + " B";
        }
        return String.format(Locale.ENGLISH, "%.2f %s", value, BYTE_UNITS[unit]);
    }

    /**
     * Clock text of whole seconds: 90 gives "1:30", 3725 gives "1:02:05". With zeroPad the first
     * field has two digits as well ("01:30", "01:02:05").
     */
    public static String formatTime(long seconds, boolean zeroPad) {
        // The sign is split off so the fields are computed from the magnitude: -90 gives "-1:30".
        String sign = seconds < 0 ? "-" : "";
        long total = Math.abs(seconds);
        long hours = total / 3600;
        long minutes = (total / 60) % 60;
        long secs = total % 60;
        // Hours appear only from 3600 seconds on; 3599 gives "59:59".
        if (hours > 0) {
            return sign + String.format(Locale.ENGLISH, zeroPad ? "%02d:%02d:%02d" : "%d:%02d:%02d", hours, minutes, secs);
        }
        return sign + String.format(Locale.ENGLISH, zeroPad ? "%02d:%02d" : "%d:%02d", minutes, secs);
    }

    /**
     * Clock text of a time in milliseconds, "mm:ss" with the hours field from one hour up or
     * always with forceHours, and the milliseconds with showMillis. For example 62,500 ms with
     * (false, true) gives "01:02.500" and 3,723,456 ms gives "01:02:03.456". Negative times get a
     * leading "-".
     */
    public static String formatTime(long timeMs, boolean forceHours, boolean showMillis) {
        String sign = timeMs < 0 ? "-" : "";
        long total = Math.abs(timeMs);
        // Milliseconds are cut, not rounded, when showMillis is false: 59,999 ms gives "00:59".
        long millis = total % 1000;
        long totalSeconds = total / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long secs = totalSeconds % 60;
        StringBuilder sb = new StringBuilder(sign);
        // Hours are not wrapped at 24: 90,000,000 ms gives "25:00:00".
        if (hours > 0 || forceHours) {
            sb.append(String.format(Locale.ENGLISH, "%02d:", hours));
        }
        sb.append(String.format(Locale.ENGLISH, "%02d:%02d", minutes, secs));
        if (showMillis) {
            sb.append(String.format(Locale.ENGLISH, ".%03d", millis));
        }
        return sb.toString();
    }

    /**
     * A time in the given unit as "[hh:]mm:ss.SSS", e.g. 12,000,000 µs gives "00:12.000".
     */
    public static String formatTime(long time, TimeUnit unit) {
        // toMillis truncates, so 1,500 µs counts as 1 ms.
        return formatTime(unit.toMillis(time), false, true);
    }

    /** Same as {@link #formatTime(long, boolean, boolean)}. */
    public static String formatDuration(long durationMs, boolean forceHours, boolean showMillis) { return formatTime(durationMs, forceHours, showMillis); }

    /** Same as {@link #formatTime(long, TimeUnit)}. */
    public static String formatDuration(long duration, TimeUnit unit) { return formatTime(duration, unit); }

    /** Whole seconds as clock text, same as {@link #formatTime(long, boolean)} with zeroPad. */
    public static String formatDuration(long seconds) { return formatTime(seconds, true); }

    /**
     * The items joined with the separator, e.g. ["a", "b"] and "," give "a,b".
     */
    public static String join(Iterable<? extends CharSequence> items, String separator) {
        // A null element is written as "null"; a null items or separator throws
        // NullPointerException.
        return String.join(separator, items);
    }
}
