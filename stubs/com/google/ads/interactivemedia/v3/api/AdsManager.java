// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ads of a client-side request, as read from the VAST/VMAP response, in play order. Once
 * initialised it hands them one at a time to the display container's ad player: an ad is loaded
 * (LOADED) when the one before it has ended; after the last, ALL_ADS_COMPLETED.
 */
public class AdsManager extends BaseManager {

    private final List<Ad> ads;
    private final AdDisplayContainer displayContainer;
    private final VideoAdPlayer.VideoAdPlayerCallback callback = this::loadNext;
    private int loadedIndex = -1;
    private volatile boolean destroyed;

    AdsManager(List<Ad> ads, AdDisplayContainer displayContainer) {
        this.ads = Collections.unmodifiableList(new ArrayList<>(ads));
        this.displayContainer = displayContainer;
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

    /** Prepares the ads: the first is loaded. */
    public void init() {
        displayContainer.getPlayer().addCallback(callback);
        loadNext();
    }

    public void destroy() {
        destroyed = true;
        displayContainer.getPlayer().removeCallback(callback);
        eventListeners.clear();
        errorListeners.clear();
    }

    private void loadNext() {
        loadedIndex++;
        if (destroyed || ads.isEmpty()) {
            return;
        }
        if (loadedIndex < ads.size()) {
            AdImpl ad = (AdImpl) ads.get(loadedIndex);
            // Only LOADED and ALL_ADS_COMPLETED are sent here, whereas IMA's ads manager also
            // reports events such as CONTENT_PAUSE_REQUESTED, STARTED and COMPLETED and plays only
            // after start().
            sendEvent(AdEvent.AdEventType.LOADED, ad);
            displayContainer.getPlayer().loadAd(ad.getMediaUrl());
        } else if (loadedIndex == ads.size()) {
            sendEvent(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
        }
    }

    private void sendEvent(AdEvent.AdEventType type, Ad ad) {
        for (AdEvent.AdEventListener l : eventListeners) {
            l.onAdEvent(new AdEvent(type, ad));
        }
    }
}
