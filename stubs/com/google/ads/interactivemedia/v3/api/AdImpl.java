// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * Plain ad and pod info values.
 */
final class AdImpl implements Ad, AdPodInfo {

    private final String adId;
    private final String title;
    private final double duration;
    private final String mediaUrl;
    private final double timeOffset;
    /**
     * The pod index is kept here only for toString, whereas IMA's AdPodInfo exposes it through
     * getPodIndex.
     */
    private final int podIndex;
    private final int totalAds;
    private final int adPosition;

    AdImpl(String adId, String title, double duration, String mediaUrl,
           double timeOffset, int podIndex, int totalAds, int adPosition) {
        this.adId = adId;
        this.title = title;
        this.duration = duration;
        this.mediaUrl = mediaUrl;
        this.timeOffset = timeOffset;
        this.podIndex = podIndex;
        this.totalAds = totalAds;
        this.adPosition = adPosition;
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public double getDuration() {
        return duration;
    }

    @Override
    public AdPodInfo getAdPodInfo() {
        return this;
    }

    @Override
    public double getTimeOffset() {
        return timeOffset;
    }

    @Override
    public int getAdPosition() {
        return adPosition;
    }

    @Override
    public int getTotalAds() {
        return totalAds;
    }

    /** The ad's media file. */
    String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public String toString() {
        return "Ad{id=" + adId + ", title=" + title + ", duration=" + duration + ", offset=" + timeOffset
                + ", pod=" + podIndex + ", " + adPosition + "/" + totalAds + ", media=" + mediaUrl + "}";
    }
}
