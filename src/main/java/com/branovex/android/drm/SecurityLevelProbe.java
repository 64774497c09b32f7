/*
 * Fills a map with the security level of Widevine and PlayReady on this device. For each supported
 * scheme it opens a short-lived MediaDrmWrapper, reads the "securityLevel" string, maps it to a
 * SecurityLevel and releases the DRM. A scheme that is unsupported, fails to open or reports an
 * unknown string is left out of the map rather than given a default.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.util.ArrayMap;

import com.branovex.android.PlayerUtils;
import com.branovex.utils.Logger;

import java.util.UUID;

/**
 * Reads the security level the device's DRMs report through the MediaDrm "securityLevel"
 * property.
 */
@TargetApi(18)
final class SecurityLevelProbe {

    private static final String TAG = "SecurityLevelProbe";

    private SecurityLevelProbe() {
    }

    /**
     * Puts the level of Widevine and PlayReady into the map, for each scheme the device supports
     * and reports a known level for.
     */
    static void probe(ArrayMap<DrmScheme, SecurityLevel> levels) {
        probe(levels, DrmScheme.Widevine, PlayerUtils.primaryUuid);
        probe(levels, DrmScheme.Playready, PlayerUtils.secondaryUuid);
    }

    private static void probe(ArrayMap<DrmScheme, SecurityLevel> levels, DrmScheme scheme, UUID uuid) {
        if (!DrmHelper.isSchemeSupported(scheme)) {
            return;
        }
        MediaDrmWrapper mediaDrm = null;
        try {
            // A new instance is created for each probe, and the finally block releases it on every
            // path, so none outlives the probe.
            mediaDrm = DrmHelper.createMediaDrm(uuid, false);
            String property = mediaDrm.getPropertyString("securityLevel");
            SecurityLevel level = toSecurityLevel(property);
            // The raw string is logged even when it maps to no level, so unknown values still show
            // in the log.
            Logger.info(TAG, scheme + " security level: " + property);
            if (level != null) {
                levels.put(scheme, level);
            }
        } catch (Exception e) {
            // A failure only drops this scheme; the other scheme is still probed.
            Logger.warn(TAG, "Unable to read the security level of " + scheme + ": " + e.getMessage());
        } finally {
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
    }

    /**
     * Widevine reports L1, L2 or L3; PlayReady SL3000 (hardware), SL2000 or SL150. Anything else is
     * unknown (null).
     */
    private static SecurityLevel toSecurityLevel(String property) {
        // Needed because switching on a null String throws NullPointerException.
        if (property == null) {
            return null;
        }
        // For example, "SL2000" gives ROOT_OF_TRUST (level 2), "L1" gives SECURE_MEDIA_PATH (level
        // 1), and "L4" falls through to null.
        switch (property) {
            case "L1":
            case "SL3000":
                return SecurityLevel.SECURE_MEDIA_PATH;
            case "L2":
            case "SL2000":
                return SecurityLevel.ROOT_OF_TRUST;
            case "L3":
            case "SL150":
                return SecurityLevel.SOFTWARE;
            default:
                return null;
        }
    }
}
