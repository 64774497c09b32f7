// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

/** Thrown when the requested DRM scheme cannot be used. */
public final class UnsupportedDrmException extends Exception {

    /** The device does not support the scheme. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** The DRM could not be instantiated. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    /** One of the REASON_ constants. */
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }

    public UnsupportedDrmException(int reason, Exception cause) {
        super(cause);
        this.reason = reason;
    }
}
