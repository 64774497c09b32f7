// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The player that plays client-side ads, as the ads manager sees it: it is handed each ad's media
 * file and says when the ad has ended.
 */
public interface VideoAdPlayer {

    /** Hears the ad player. */
    interface VideoAdPlayerCallback {
        /** The loaded ad has played to its end. */
        void onEnded();
    }

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    /** Loads the media file of the next ad. */
    void loadAd(String url);
}
