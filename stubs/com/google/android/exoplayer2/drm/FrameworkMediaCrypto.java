// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

import android.media.MediaCrypto;

import androidx.annotation.Nullable;

/**
 * Wraps an android.media.MediaCrypto. In this build the wrapped object can be handed over to
 * another wrapper ({@link #acquireMediaCrypto()}, {@link #setMediaCrypto(MediaCrypto)}) and is
 * released with {@link #release()} while this wrapper owns it.
 */
public final class FrameworkMediaCrypto implements ExoMediaCrypto {

    private final boolean forceAllowInsecureDecoderComponents;
    @Nullable private MediaCrypto mediaCrypto;
    private boolean owned;

    public FrameworkMediaCrypto(MediaCrypto mediaCrypto) {
        this(mediaCrypto, false);
    }

    public FrameworkMediaCrypto(MediaCrypto mediaCrypto, boolean forceAllowInsecureDecoderComponents) {
        this.mediaCrypto = mediaCrypto;
        this.owned = mediaCrypto != null;
        this.forceAllowInsecureDecoderComponents = forceAllowInsecureDecoderComponents;
    }

    /** Hands the wrapped crypto object over to the caller; this wrapper no longer releases it. */
    @Nullable
    public synchronized MediaCrypto acquireMediaCrypto() {
        owned = false;
        return mediaCrypto;
    }

    /** Wraps another crypto object, releasing the one owned before. */
    public synchronized void setMediaCrypto(MediaCrypto mediaCrypto) {
        if (this.mediaCrypto != mediaCrypto) {
            releaseOwned();
        }
        this.mediaCrypto = mediaCrypto;
        this.owned = mediaCrypto != null;
    }

    /** Releases the wrapped crypto object if this wrapper still owns it. */
    public synchronized void release() {
        releaseOwned();
        mediaCrypto = null;
    }

    /** Whether a secure decoder is needed for the MIME type. */
    public synchronized boolean requiresSecureDecoderComponent(String mimeType) {
        return !forceAllowInsecureDecoderComponents && mediaCrypto != null
                && mediaCrypto.requiresSecureDecoderComponent(mimeType);
    }

    private void releaseOwned() {
        if (owned && mediaCrypto != null) {
            mediaCrypto.release();
        }
        owned = false;
    }
}
