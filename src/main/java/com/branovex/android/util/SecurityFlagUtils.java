/*
 * Decides from a bit field, and an optional DRM configuration, whether to allow something. Without
 * a configuration, bit 0x2 decides. With one, the bit for the configured security level decides:
 * 0x10 for software, 0x8 for root of trust, 0x4 for secure media path.
 */
package com.branovex.android.util;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.SecurityLevel;

public class SecurityFlagUtils {
    public static boolean isAllowed(int securityFlag, DrmConfiguration config) {
        // Bit 0x20 rejects in every case; otherwise the bit matching the security level decides
        if ((securityFlag & 0x20) > 0) return false;
        if (config == null) {
            // For example, flag 0x02 allows and flag 0x22 rejects because of the 0x20 check above.
            return (securityFlag & 2) > 0;
        } else {
            SecurityLevel level = config.getSecurityLevel();
            // For example, flag 0x12 with SOFTWARE is allowed, but the same flag with
            // SECURE_MEDIA_PATH falls through to false.
            if (level == SecurityLevel.SOFTWARE && (securityFlag & 0x10) > 0) {
                return true;
            }

            if (level == SecurityLevel.ROOT_OF_TRUST && (securityFlag & 8) > 0) {
                return true;
            }

            if (level == SecurityLevel.SECURE_MEDIA_PATH && (securityFlag & 4) > 0) {
                return true;
            }
        }

        return false;
    }
}
