// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * Where an ad stands in its pod (ad break).
 */
public interface AdPodInfo {

    /** Offset of the pod in the content in seconds: 0 for a pre-roll, -1 for a post-roll. */
    double getTimeOffset();

    /** Position of the ad in the pod, starting at 1. */
    int getAdPosition();

    /** Number of ads in the pod. */
    int getTotalAds();
}
