// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.text.webvtt;

/** Helpers of WebVTT parsing. */
public final class WebvttParserUtil {

    private WebvttParserUtil() {
    }

    /**
     * Parses a WebVTT timestamp ("[hh:]mm:ss.ttt") into microseconds.
     *
     * @throws NumberFormatException if it is not a timestamp
     */
    public static long parseTimestampUs(String timestamp) throws NumberFormatException {
        String[] parts = timestamp.split("\\.", 2);
        long value = 0;
        for (String subpart : parts[0].split(":", -1)) {
            value = (value * 60) + Long.parseLong(subpart);
        }
        value *= 1000;
        if (parts.length == 2) {
            String fraction = parts[1];
            // A fraction of other than three digits throws in this stub, unlike ExoPlayer, which
            // adds it to the milliseconds as given.
            if (fraction.length() != 3) {
                throw new NumberFormatException("Expected three fractional digits: " + timestamp);
            }
            value += Long.parseLong(fraction);
        }
        return value * 1000;
    }
}
