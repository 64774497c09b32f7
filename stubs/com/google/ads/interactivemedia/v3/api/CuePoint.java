// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * An ad break in a DAI stream, in stream time (seconds).
 */
public class CuePoint {

    private final double startTime;
    private final double endTime;
    private volatile boolean played;

    public CuePoint(double startTime, double endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    /** Whether the break has been played through. */
    public boolean isPlayed() {
        return played;
    }

    void setPlayed(boolean played) {
        this.played = played;
    }

    @Override
    public String toString() {
        return "CuePoint{" + startTime + "-" + endTime + (played ? ", played" : "") + "}";
    }
}
