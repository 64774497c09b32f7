// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

/** A source of time. */
public interface Clock {

    /** The system clock. */
    Clock DEFAULT = new SystemClock();

    /** Milliseconds since boot, as android.os.SystemClock.elapsedRealtime(). */
    long elapsedRealtime();

    /** Milliseconds of non-sleep uptime, as android.os.SystemClock.uptimeMillis(). */
    long uptimeMillis();

    /** Sleeps, as android.os.SystemClock.sleep(long). */
    void sleep(long sleepTimeMs);
}
