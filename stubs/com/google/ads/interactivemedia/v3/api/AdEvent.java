// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * An ad event (ad break start/end, ad start, ...) sent to the event listeners.
 */
public class AdEvent {

    /** Receives ad events. */
    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    /** Event types. */
    public enum AdEventType {
        /**
         * Only these types exist here, whereas IMA's AdEventType has many more, such as PAUSED,
         * RESUMED and SKIPPED.
         */
        LOADED, CUEPOINTS_CHANGED, AD_BREAK_STARTED, STARTED, COMPLETED, AD_BREAK_ENDED,
        CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }

    private final AdEventType type;
    private final Ad ad;

    public AdEvent(AdEventType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    /** The event type. */
    public AdEventType getType() {
        return type;
    }

    /** The ad the event is about, or null. */
    public Ad getAd() {
        return ad;
    }

    @Override
    public String toString() {
        return type + (ad != null ? " " + ad.getAdId() : "");
    }
}
