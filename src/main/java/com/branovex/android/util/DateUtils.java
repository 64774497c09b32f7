/*
 * Parses a date in the pattern "EEE, dd MMM yyyy HH:mm:ss z" with English names into epoch
 * milliseconds, and returns -1 when parsing fails.
 */
package com.branovex.android.util;

import com.google.android.exoplayer2.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtils {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    public static long parseOriginDate(String originDate) {
        try {
            return DATE_FORMAT.parse(originDate).getTime();
        } catch (Exception e) {
            Log.w("DateUtils", "Could not parse origin Date: " + e);
        }
        // Reached when parse throws, including for null, malformed or unparseable input.
        return -1;
    }
}
