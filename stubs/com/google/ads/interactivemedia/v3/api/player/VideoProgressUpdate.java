// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api.player;

/**
 * A position and duration of the content, in seconds.
 */
public class VideoProgressUpdate {

    /** Returned while the player has no time to report. */
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final double currentTime;
    private final double duration;

    /**
     * @param currentTime the position in seconds
     * @param duration    the duration in seconds
     */
    public VideoProgressUpdate(double currentTime, double duration) {
        this.currentTime = currentTime;
        this.duration = duration;
    }

    /** The position in seconds. */
    public double getCurrentTime() {
        return currentTime;
    }

    /** The duration in seconds. */
    public double getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate{" + currentTime + "/" + duration + "}";
    }
}
