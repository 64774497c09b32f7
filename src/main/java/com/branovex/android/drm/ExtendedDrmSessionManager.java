/*
 * Extends ExoPlayer's DrmSessionManager with teardown through remove and close, an update taking
 * static and forced manifest init data, and session error reporting to a DrmSessionCallback.
 */
package com.branovex.android.drm;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;

public interface ExtendedDrmSessionManager<T extends ExoMediaCrypto> extends DrmSessionManager<T> {

    void remove() throws Exception;

    void close();

    void onInitDataChanged(DrmInitData staticDrmInitData, DrmInitData forcedManifestDrmInitData) throws Exception;

    void onSessionError(DrmSessionCallback drmSessionCallback, Exception e);
}
