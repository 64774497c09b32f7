package com.branovex.android.drm;

/**
 * Ordinals are written to parcels by the configurations, so reordering or inserting constants
 * changes how parcelled values are read back.
 */
public enum DrmScheme {
    /**
     * Widevine DRM scheme
     */
    Widevine,
    /**
     * OMA DRM scheme
     */
    Oma,
    /**
     * Use PlayReady DRM scheme
     */
    Playready,
    /**
     * Use whatever DRM scheme is best for the device
     */
    BestAvailable
}
