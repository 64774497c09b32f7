// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/**
 * The view group the ad UI is shown in.
 */
public class BaseDisplayContainer {

    private ViewGroup adContainer;
    private boolean destroyed;

    BaseDisplayContainer() {
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    /** The ad view group, null after {@link #destroy()}. */
    public ViewGroup getAdContainer() {
        return adContainer;
    }

    /** Drops the ad view group. */
    public void destroy() {
        destroyed = true;
        adContainer = null;
    }
}
