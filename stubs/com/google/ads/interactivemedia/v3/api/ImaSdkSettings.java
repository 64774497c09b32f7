// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3): only what this project uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * IMA SDK settings (defaults only); created by {@link ImaSdkFactory#createImaSdkSettings()}.
 */
public class ImaSdkSettings {

    ImaSdkSettings() {
    }
}
