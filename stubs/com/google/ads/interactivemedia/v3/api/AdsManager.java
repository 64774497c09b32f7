// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ads of a client-side request, as read from the VAST/VMAP response, in play order.
 */
public class AdsManager extends BaseManager {

    private final List<Ad> ads;
    private volatile boolean initialized;
    private volatile boolean started;
    private volatile boolean destroyed;

    AdsManager(List<Ad> ads) {
        this.ads = Collections.unmodifiableList(new ArrayList<>(ads));
    }

    /** All ads, pre-roll pod first, post-roll pod last. */
    public List<Ad> getAds() {
        return ads;
    }

    /** Offsets of the ad breaks in seconds (0 pre-roll, -1 post-roll), in play order. */
    public List<Float> getAdCuePoints() {
        List<Float> cuePoints = new ArrayList<>();
        for (Ad ad : ads) {
            float offset = (float) ad.getAdPodInfo().getTimeOffset();
            if (!cuePoints.contains(offset)) {
                cuePoints.add(offset);
            }
        }
        return cuePoints;
    }

    /** Prepares the ads; listeners get LOADED for the first ad. */
    public void init() {
        initialized = true;
        if (!ads.isEmpty()) {
            for (AdEvent.AdEventListener l : eventListeners) {
                l.onAdEvent(new AdEvent(AdEvent.AdEventType.LOADED, ads.get(0)));
            }
        }
    }

    public void start() {
        started = true;
    }

    public void destroy() {
        destroyed = true;
        eventListeners.clear();
        errorListeners.clear();
    }
}
