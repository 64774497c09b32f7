// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * An ad error: a failed ad or stream request, or a VAST response that could not be read.
 */
public class AdError extends Exception {

    public AdError(String message) {
        super(message);
    }

    public AdError(String message, Throwable cause) {
        super(message, cause);
    }
}
