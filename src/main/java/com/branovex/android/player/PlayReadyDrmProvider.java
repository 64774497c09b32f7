/*
 * Renderer factory for PlayReady-protected audio and video. It builds PlayReady DRM session
 * managers and reports which track types it can serve under a given DRM configuration.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmScheme;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

class PlayReadyDrmProvider extends BaseRendererFactory {

    @Override
    protected DrmSessionManager createDrmSessionManager(PlayerController player, DrmConfiguration drmConfig, PlayerComponent.TrackType trackType) throws BranovexPlayerException {
        // The API level check runs before any session manager is created.
        checkApiLevel(18);
        try {
            return MediaDrmSessionManager.newPlayReadyManager(player, drmConfig, trackType);
        } catch (UnsupportedDrmException e) {
            // A device that cannot provide the DRM scheme surfaces here as a
            // BranovexPlayerException with codes 2 and 13.
            throw new BranovexPlayerException(2, 13, null, e);
        }
    }

    @Override
    public boolean isSurfaceRequired() {
        return true;
    }

    @Override
    public boolean supportsTrackType(PlayerComponent.TrackType type, DrmConfiguration drmConfiguration) {
        // Only audio and video are handled; any other track type is rejected before any DRM check.
        if (type != PlayerComponent.TrackType.Audio && type != PlayerComponent.TrackType.Video) {
            return false;
        }

        boolean supported = true;

        if (!DrmHelper.isSchemeSupported(DrmScheme.Playready)) {
            supported = false;
        } else {
            if (drmConfiguration == null) {
                // The content is not DRM protected (at least not with a schemeUUID we recognize)
                supported = false;
            } else {
                // Audio is matched against fallbackScheme and video against drmScheme. So a
                // configuration whose fallback scheme is PlayReady but whose main scheme is not
                // lets this factory serve audio only.
                if (type == PlayerComponent.TrackType.Audio) {
                    supported = drmConfiguration.fallbackScheme == DrmScheme.Playready;
                } else {
                    supported = drmConfiguration.drmScheme == DrmScheme.Playready;
                }
            }
        }
        return supported;
    }
}
