package com.branovex.android.drm;

/**
 * Implemented by licence callbacks that know the licence server's clock.
 */
public interface DrmSupport {

    /**
     * The licence server's time in ms since the epoch, as of its last response, or a value of 0 or
     * less if none is known.
     */
    long getServerTime();
}
