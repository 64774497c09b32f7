// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * Display container of client-side ads.
 */
public class AdDisplayContainer extends BaseDisplayContainer {

    AdDisplayContainer() {
    }
}
