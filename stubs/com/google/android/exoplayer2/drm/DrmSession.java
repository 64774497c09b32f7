// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

/**
 * A DRM session. In this build it is an abstract class that session implementations (and
 * managers that are their own session) extend.
 */
public abstract class DrmSession<T extends ExoMediaCrypto> {

    /** Wraps the error that put a session in {@link #STATE_ERROR}. */
    public static class DrmSessionException extends IOException {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    /** Released; cannot be used. */
    public static final int STATE_RELEASED = 0;
    /** Failed; see {@link #getError()}. */
    public static final int STATE_ERROR = 1;
    /** Being opened. */
    public static final int STATE_OPENING = 2;
    /** Open, keys not yet loaded. */
    public static final int STATE_OPENED = 3;
    /** Open, keys loaded. */
    public static final int STATE_OPENED_WITH_KEYS = 4;

    /** Takes one more reference to the session. */
    public abstract void acquire();

    /** Drops one reference; the session is released with the last one. */
    public abstract void release();

    /** One of the STATE_ constants. */
    public abstract int getState();

    /** The state of the session with the given id, one of the STATE_ constants. */
    public abstract int getState(byte[] sessionId);

    /** The crypto object, once the session is open; else null. */
    @Nullable
    public abstract T getMediaCrypto();

    /**
     * The crypto object of the session first opened for the keys: this session's own unless it
     * is replaced by a renewal session, which may answer with the renewed one.
     */
    @Nullable
    public T getPrimaryMediaCrypto() {
        return getMediaCrypto();
    }

    /** The key status reported by the DRM, or null if the session is not open. */
    @Nullable
    public abstract Map<String, String> queryKeyStatus();

    /** The key set id of an offline licence, or null. */
    @Nullable
    public abstract byte[] getOfflineLicenseKeySetId();

    /**
     * Tells the users of this session that its keys were renewed by another DRM session, so the
     * crypto object to use may have changed. Nothing here listens for it.
     */
    protected void fireOnRenewed() throws DrmSessionException {
    }

    /** The error, when in {@link #STATE_ERROR}; else null. */
    @Nullable
    public abstract DrmSessionException getError();
}
