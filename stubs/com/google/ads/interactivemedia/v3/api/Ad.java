// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * An ad, as read from a VAST response or a DAI ad break.
 */
public interface Ad {

    /** The ad id. */
    String getAdId();

    /** The ad title, or null. */
    String getTitle();

    /** The duration in seconds, -1 when unknown. */
    double getDuration();

    /** Where the ad stands in its pod. */
    AdPodInfo getAdPodInfo();
}
