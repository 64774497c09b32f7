/*
 * Renderer factory for Widevine-protected audio and video that chooses between one shared DRM
 * session manager and a new manager per track. supportsTrackType decides whether this factory
 * applies, and createDrmSessionManager builds or reuses the manager, keeping a single-session
 * manager in a field for later tracks.
 */
package com.branovex.android.player;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmHelper;
import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

class WidevineDrmSessionProvider extends BaseRendererFactory {

    /**
     * Kept between calls; reused only while the session mode stays single.
     */
    DrmSessionManager drmSessionManager;


    @Override
    protected DrmSessionManager createDrmSessionManager(PlayerController playerController, DrmConfiguration drmConfiguration, PlayerComponent.TrackType trackType) throws BranovexPlayerException {
        checkApiLevel(18);
        try {
            DrmTodayConfiguration widevineConfig;
            // Only a DrmTodayConfiguration carries the assetId that decides the session mode; any
            // other configuration is treated like none.
            if (drmConfiguration != null
                    && drmConfiguration instanceof DrmTodayConfiguration) {
                widevineConfig = (DrmTodayConfiguration) drmConfiguration;
            } else {
                widevineConfig = null;
            }

            boolean multiSession = widevineConfig == null
                    || widevineConfig.assetId == null || widevineConfig.assetId.isEmpty();

            if (multiSession && widevineConfig != null) {
                Logger.warning("WidevineTrackBuilder", "Please consider specifying the assetID also for Widevine playback. " +
                        "Only one Key request will be required in that case and you can mix multiple keys (SD/HD) in a representation set.");
            }
            // The order of overrides matters: forcing a single session beats the assetId rule, but
            // more than one renderer still switches back to multiple sessions.
            if (PlayerSDK.forceSingleDrmSession) {
                Logger.info("WidevineTrackBuilder", "Forcing single DRM session");
                multiSession = false;
            }

            // If we have multiple renderers we force multi-session
            if (playerController.getRendererCount() > 1) {
                multiSession = true;
            }

            // Example: assetId set, no forcing and one renderer give single mode, so the first
            // call creates a manager for TrackType.Other and later calls return that same one
            // whatever configuration they pass; with two renderers each call creates a new manager
            // for its own track type.
            if (multiSession || drmSessionManager == null) {
                drmSessionManager = MediaDrmSessionManager.newWidevineManager(playerController, drmConfiguration, multiSession ? trackType : PlayerComponent.TrackType.Other);
                Logger.info("WidevineTrackBuilder", multiSession ? "Using multiple DRM Sessions. One for each track." : "Using a single DRM Sessions for all tracks.");
            }
            return drmSessionManager;
        } catch (UnsupportedDrmException e) {
            throw new BranovexPlayerException(2, 13, null, e);
        }
    }

    @Override
    public boolean isSurfaceRequired() {
        return true;
    }

    @Override
    public boolean supportsTrackType(PlayerComponent.TrackType trackType, DrmConfiguration drmConfiguration) {
        if (trackType != PlayerComponent.TrackType.Audio && trackType != PlayerComponent.TrackType.Video) {
            return false;
        }
        if (!DrmHelper.isSchemeSupported(DrmScheme.Widevine)) {
            return false;
        }

        if (drmConfiguration == null) {
            return false;
        }
        // Audio is accepted by the fallback scheme and video by the primary scheme, both only when
        // Widevine is supported and a configuration is present.
        if (trackType == PlayerComponent.TrackType.Audio) {
            return drmConfiguration.fallbackScheme == DrmScheme.Widevine;
        } else {
            return drmConfiguration.drmScheme == DrmScheme.Widevine;
        }
    }


}
