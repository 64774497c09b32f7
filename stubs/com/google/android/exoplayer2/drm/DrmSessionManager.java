// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import android.os.Looper;

import androidx.annotation.Nullable;

/** Hands out DRM sessions for the DRM data of the media. */
public interface DrmSessionManager<T extends ExoMediaCrypto> {

    /** Called when a player starts using the manager. */
    default void prepare() {
    }

    /** Called when a player stops using the manager. */
    default void release() {
    }

    /** Whether a session can be acquired for the DRM data. */
    boolean canAcquireSession(DrmInitData drmInitData);

    /** A session that clear content of an otherwise protected stream can use before keys are known. */
    @Nullable
    default DrmSession<T> acquirePlaceholderSession(Looper playbackLooper, int trackType) {
        return null;
    }

    /** Acquires a session for the DRM data; it must be released by the caller. */
    DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData);

    /** The crypto type sessions for the DRM data provide, or null if none can be acquired. */
    @Nullable
    Class<? extends ExoMediaCrypto> getExoMediaCryptoType(DrmInitData drmInitData);
}
