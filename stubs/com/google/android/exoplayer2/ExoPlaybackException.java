// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import java.io.IOException;

/** A fatal error during playback, from a source, a renderer, or the player itself. */
public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    /** One of the TYPE_ constants. */
    public final int type;
    /** Index of the failing renderer, or {@link C#INDEX_UNSET}. */
    public final int rendererIndex;
    /** Format the renderer was handling, if any. */
    @Nullable public final Format rendererFormat;
    /** Support of {@link #rendererFormat} by the renderer. */
    public final int rendererFormatSupport;

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex, @Nullable Format rendererFormat,
            int rendererFormatSupport) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
        this.rendererFormatSupport = rendererFormatSupport;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, C.INDEX_UNSET, null, RendererCapabilities.FORMAT_HANDLED);
    }

    /** An error of the player itself (a runtime failure on its playback thread). */
    static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, C.INDEX_UNSET, null, RendererCapabilities.FORMAT_HANDLED);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex,
            @Nullable Format rendererFormat, int rendererFormatSupport) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex, rendererFormat, rendererFormatSupport);
    }
}
