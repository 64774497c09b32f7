// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

/**
 * Creates the SDK objects.
 */
public final class ImaSdkFactory {

    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public StreamDisplayContainer createStreamDisplayContainer() {
        return new StreamDisplayContainer();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    /** A loader for the requests of the given display container (stream or client-side ads). */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, BaseDisplayContainer displayContainer) {
        return new AdsLoader(context, settings != null ? settings : createImaSdkSettings(), displayContainer);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    /** A live stream request. */
    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey) {
        return new StreamRequest(assetKey, null, null, apiKey);
    }

    /** A VOD stream request. */
    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey) {
        return new StreamRequest(null, contentSourceId, videoId, apiKey);
    }
}
