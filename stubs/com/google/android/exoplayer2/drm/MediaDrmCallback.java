// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** Carries out key and provisioning requests (e.g. against a licence server). */
public interface MediaDrmCallback {

    /** Carries out a provisioning request and returns the response. */
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    /** Carries out a key request and returns the response. */
    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception;
}
