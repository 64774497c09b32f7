/*
 * Callback interface for DRM session events: creation with its manager, configuration and player
 * controller, opening with the ExoPlayer session, arrival of init data, closing and release.
 */
package com.branovex.android.drm;

import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

/**
 * Callback for DrmSession acquisition and release.
 */
public interface DrmSessionCallback {

    void onSessionReleased();

    void onInitData(DrmInitData drmInitData);

    void onSessionOpened(DrmSession<FrameworkMediaCrypto> drmSession);

    void onSessionCreated(ExtendedDrmSessionManager drmSessionManager, DrmConfiguration drmConfiguration, PlayerController player);

    void onSessionClosed();
}
