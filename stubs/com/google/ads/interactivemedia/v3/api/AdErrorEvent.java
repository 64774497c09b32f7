// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * Reports an ad error to the error listeners.
 */
public class AdErrorEvent {

    /** Receives ad errors. */
    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final AdError error;
    private final Object userRequestContext;

    public AdErrorEvent(AdError error, Object userRequestContext) {
        this.error = error;
        this.userRequestContext = userRequestContext;
    }

    /** The error. */
    public AdError getError() {
        return error;
    }

    /** The context object of the request that failed, or null. */
    public Object getUserRequestContext() {
        return userRequestContext;
    }
}
