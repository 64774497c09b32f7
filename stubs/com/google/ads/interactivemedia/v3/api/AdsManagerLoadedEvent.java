// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * Hands the result of a request to the loaded listeners: an {@link AdsManager} for client-side
 * ads or a {@link StreamManager} for a DAI stream.
 */
public class AdsManagerLoadedEvent {

    private final AdsManager adsManager;
    private final StreamManager streamManager;
    private final Object userRequestContext;

    AdsManagerLoadedEvent(AdsManager adsManager, StreamManager streamManager, Object userRequestContext) {
        this.adsManager = adsManager;
        this.streamManager = streamManager;
        this.userRequestContext = userRequestContext;
    }

    /** The manager of a client-side ads request, null for a stream request. */
    public AdsManager getAdsManager() {
        return adsManager;
    }

    /** The manager of a stream request, null for a client-side ads request. */
    public StreamManager getStreamManager() {
        return streamManager;
    }

    public Object getUserRequestContext() {
        return userRequestContext;
    }
}
