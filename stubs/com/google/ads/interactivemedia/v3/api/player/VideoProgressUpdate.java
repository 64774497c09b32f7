// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api.player;

/**
 * A position and duration of the content, given in milliseconds.
 */
public class VideoProgressUpdate {

    /** Returned while the player has no time to report. */
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1L, -1L);

    private final long currentTimeMs;
    private final long durationMs;

    /**
     * @param currentTimeMs the position in milliseconds
     * @param durationMs    the duration in milliseconds
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }

    /** The position in seconds. */
    public float getCurrentTime() {
        return currentTimeMs / 1000f;
    }

    /** The duration in seconds. */
    public float getDuration() {
        return durationMs / 1000f;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate{" + currentTimeMs + "/" + durationMs + "}";
    }
}
