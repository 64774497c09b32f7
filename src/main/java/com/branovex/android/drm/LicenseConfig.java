/*
 * Maps offline ids to configuration strings taken from the SDK licence. The constructor copies the
 * map, so later changes by the caller have no effect, and a null map means no entries.
 */
package com.branovex.android.drm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The entitlements of the SDK licence for offline licences: a configuration per offline id.
 */
public class LicenseConfig {

    private final Map<String, String> configs;

    public LicenseConfig(Map<String, String> configs) {
        this.configs = configs != null ? new HashMap<>(configs) : Collections.<String, String>emptyMap();
    }

    /**
     * The configuration for the offline id, or null if the licence holds none for it.
     */
    public String findConfig(String offlineId) {
        return offlineId != null ? configs.get(offlineId) : null;
    }
}
