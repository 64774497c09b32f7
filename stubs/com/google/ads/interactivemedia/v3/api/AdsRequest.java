// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * A client-side ads request: a VAST/VMAP ad tag url, or a response already at hand.
 */
public class AdsRequest {

    private String adTagUrl;
    private String adsResponse;
    private Object userRequestContext;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    /** Sets the VAST/VMAP document to use instead of fetching the ad tag. */
    public void setAdsResponse(String adsResponse) {
        this.adsResponse = adsResponse;
    }

    public String getAdsResponse() {
        return adsResponse;
    }

    public Object getUserRequestContext() {
        return userRequestContext;
    }
}
