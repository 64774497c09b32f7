package com.branovex.android.analytics;

/**
 * Factories are collected by AdsHandlerRegistry, and each call builds a new handler from the given
 * settings.
 */
public interface AdsHandlerFactory {
    /**
     * Creates a new instance of the AdsHandler.
     *
     * @param configuration additional settings
     * @return an appropriate AdsHandler
     */
    public AdsHandler createAdsHandler(ParcelableBundle configuration);
}
