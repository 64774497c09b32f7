package com.branovex.android.player;

import com.branovex.android.drm.ExtendedDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;

/**
 * A DRM session manager whose playback can be restarted, instead of failed, after a decrypt error
 * caused by the output link (an HDMI/HDCP event).
 */
public interface RestartableDrmSessionManager<T extends ExoMediaCrypto> extends ExtendedDrmSessionManager<T> {

    /**
     * Whether a decrypt error shall restart the playback once the output is connected again.
     */
    boolean isRestartEnabled();

    /**
     * The last session error, which explains a playback error better than its own cause, or null.
     */
    Throwable getLastError();
}
