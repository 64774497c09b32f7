/*
 * Ranks DRM security levels by number so that levels compare through level: 1 is strongest and 3
 * is software only.
 */
package com.branovex.android.drm;

/**
 * Security level of a DRM on this device, Widevine style. A lower {@link #level} is more secure.
 */
public enum SecurityLevel {
    /** L1: decoding and output in a trusted environment. */
    SECURE_MEDIA_PATH(1),
    /** L2: keys in a trusted environment, decoding in software. */
    ROOT_OF_TRUST(2),
    /** L3: software only. */
    SOFTWARE(3);

    public final int level;

    SecurityLevel(int level) {
        this.level = level;
    }
}
