// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Miscellaneous helpers. */
public final class Util {

    /** The device's API level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String DEVICE = Build.DEVICE;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String[] BIBLIOGRAPHIC_LANGUAGE_CODES = {
        "alb", "sq", "arm", "hy", "baq", "eu", "bur", "my", "tib", "bo", "chi", "zh", "cze", "cs", "dut", "nl",
        "ger", "de", "gre", "el", "fre", "fr", "geo", "ka", "ice", "is", "mac", "mk", "mao", "mi", "may", "ms",
        "per", "fa", "rum", "ro", "scc", "sr", "slo", "sk", "wel", "cy"};
    @Nullable private static HashMap<String, String> languageTagIso3ToIso2;

    private Util() {
    }

    /** Null-safe equality. */
    public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /** The looper of this thread, or the main looper if it has none. */
    public static Looper getLooper() {
        Looper myLooper = Looper.myLooper();
        return myLooper != null ? myLooper : Looper.getMainLooper();
    }

    /** An executor running tasks one after another on a thread of the given name. */
    public static ExecutorService newSingleThreadExecutor(final String threadName) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, threadName);
            }
        });
    }

    /** Closes the data source, ignoring errors. */
    public static void closeQuietly(@Nullable DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    /** Whether the URI names a local file (no scheme, or "file"). */
    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }

    /** Decodes UTF-8 bytes. */
    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, UTF_8);
    }

    /** Decodes a range of UTF-8 bytes. */
    public static String fromUtf8Bytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, UTF_8);
    }

    @Nullable
    public static String toLowerInvariant(@Nullable String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }

    @Nullable
    public static String toUpperInvariant(@Nullable String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    /** Splits a codecs string at its commas, trimming each codec; empty for null or blank. */
    public static String[] splitCodecs(@Nullable String codecs) {
        if (TextUtils.isEmpty(codecs)) {
            return new String[0];
        }
        // Trailing empty codecs are dropped here because split runs with no limit; ExoPlayer
        // splits with limit -1 and keeps them, so "avc1," gives one entry here and two there.
        return codecs.trim().split("(\\s*,\\s*)");
    }

    /** The bytes of a hexadecimal string, two digits per byte. */
    public static byte[] getBytesFromHexString(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int stringOffset = i * 2;
            data[i] = (byte) ((Character.digit(hexString.charAt(stringOffset), 16) << 4)
                    + Character.digit(hexString.charAt(stringOffset + 1), 16));
        }
        return data;
    }

    /** The big-endian integer of up to four ASCII characters (e.g. "payl"). */
    public static int getIntegerCodeForString(String string) {
        int length = string.length();
        if (length > 4) {
            throw new IllegalArgumentException(string);
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            result |= string.charAt(i);
        }
        return result;
    }

    /** How long media of the given duration plays at the speed. */
    public static long getPlayoutDurationForMediaDuration(long mediaDuration, float speed) {
        if (speed == 1f) {
            return mediaDuration;
        }
        return Math.round((double) mediaDuration / speed);
    }

    /**
     * Normalizes a language tag: '_' becomes '-', lower case, and a three-letter language that has
     * a two-letter code is replaced by it (e.g. "ENG" gives "en", "en_US" gives "en-us").
     */
    @Nullable
    public static String normalizeLanguageCode(@Nullable String language) {
        if (language == null) {
            return null;
        }
        String normalizedTag = toLowerInvariant(language.replace('_', '-'));
        if (normalizedTag.isEmpty() || "und".equals(normalizedTag)) {
            return normalizedTag;
        }
        int dash = normalizedTag.indexOf('-');
        String mainLanguage = dash == -1 ? normalizedTag : normalizedTag.substring(0, dash);
        if (mainLanguage.length() == 3) {
            String iso2 = getLanguageTagIso3ToIso2().get(mainLanguage);
            if (iso2 != null) {
                normalizedTag = iso2 + normalizedTag.substring(3);
            }
        }
        return normalizedTag;
    }

    private static synchronized HashMap<String, String> getLanguageTagIso3ToIso2() {
        if (languageTagIso3ToIso2 == null) {
            HashMap<String, String> map = new HashMap<>();
            for (String iso2 : Locale.getISOLanguages()) {
                try {
                    String iso3 = new Locale(iso2).getISO3Language();
                    if (!TextUtils.isEmpty(iso3)) {
                        map.put(iso3, iso2);
                    }
                } catch (MissingResourceException e) {
                    // No three-letter code for this language.
                }
            }
            for (int i = 0; i < BIBLIOGRAPHIC_LANGUAGE_CODES.length; i += 2) {
                map.put(BIBLIOGRAPHIC_LANGUAGE_CODES[i], BIBLIOGRAPHIC_LANGUAGE_CODES[i + 1]);
            }
            languageTagIso3ToIso2 = map;
        }
        return languageTagIso3ToIso2;
    }

    /** The physical size of the current display mode, in pixels. */
    public static Point getCurrentDisplayModeSize(Context context) {
        // Reads only the display; on TVs ExoPlayer first checks system properties for the panel
        // size and can return that instead.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        if (SDK_INT >= 23) {
            Display.Mode mode = display.getMode();
            displaySize.x = mode.getPhysicalWidth();
            displaySize.y = mode.getPhysicalHeight();
        } else {
            display.getRealSize(displaySize);
        }
        return displaySize;
    }

    /** Scales a timestamp, value * multiplier / divisor, avoiding overflow where it can. */
    public static long scaleLargeTimestamp(long timestamp, long multiplier, long divisor) {
        if (divisor >= multiplier && (divisor % multiplier) == 0) {
            return timestamp / (divisor / multiplier);
        } else if (divisor < multiplier && (multiplier % divisor) == 0) {
            return timestamp * (multiplier / divisor);
        } else {
            return (long) (timestamp * ((double) multiplier / divisor));
        }
    }

    /** numerator / denominator rounded up. */
    public static long ceilDivide(long numerator, long denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /** Parses an xs:duration (e.g. PT1H30M5.5S) to milliseconds. */
    public static long parseXsDuration(String value) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                "^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$")
                .matcher(value);
        if (matcher.matches()) {
            boolean negated = !TextUtils.isEmpty(matcher.group(1));
            String years = matcher.group(3);
            double durationSeconds = (years != null) ? Double.parseDouble(years) * 31556908 : 0;
            String months = matcher.group(5);
            durationSeconds += (months != null) ? Double.parseDouble(months) * 2629739 : 0;
            String days = matcher.group(7);
            durationSeconds += (days != null) ? Double.parseDouble(days) * 86400 : 0;
            String hours = matcher.group(10);
            durationSeconds += (hours != null) ? Double.parseDouble(hours) * 3600 : 0;
            String minutes = matcher.group(12);
            durationSeconds += (minutes != null) ? Double.parseDouble(minutes) * 60 : 0;
            String seconds = matcher.group(14);
            durationSeconds += (seconds != null) ? Double.parseDouble(seconds) : 0;
            long durationMillis = (long) (durationSeconds * 1000);
            return negated ? -durationMillis : durationMillis;
        }
        return (long) (Double.parseDouble(value) * 3600 * 1000);
    }

    /** Parses an xs:dateTime (e.g. 2020-01-31T10:00:00.5Z) to milliseconds since the epoch. */
    public static long parseXsDateTime(String value) throws com.google.android.exoplayer2.ParserException {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                "(\\d\\d\\d\\d)\\-(\\d\\d)\\-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)([\\.,](\\d+))?"
                        + "([Zz]|((\\+|\\-)(\\d?\\d):?(\\d\\d)))?").matcher(value);
        if (!matcher.matches()) {
            throw new com.google.android.exoplayer2.ParserException("Invalid date/time format: " + value);
        }
        int timezoneShift;
        if (matcher.group(9) == null || matcher.group(9).equalsIgnoreCase("Z")) {
            timezoneShift = 0;
        } else {
            timezoneShift = ((Integer.parseInt(matcher.group(12)) * 60 + Integer.parseInt(matcher.group(13))));
            if ("-".equals(matcher.group(11))) {
                timezoneShift *= -1;
            }
        }
        java.util.Calendar dateTime = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
        dateTime.clear();
        dateTime.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        if (!TextUtils.isEmpty(matcher.group(8))) {
            java.math.BigDecimal bd = new java.math.BigDecimal("0." + matcher.group(8));
            dateTime.set(java.util.Calendar.MILLISECOND, bd.movePointRight(3).intValue());
        }
        long time = dateTime.getTimeInMillis();
        if (timezoneShift != 0) {
            time -= timezoneShift * 60000L;
        }
        return time;
    }
}
