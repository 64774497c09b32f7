// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

/** What a renderer can play. */
public interface RendererCapabilities {

    /** Mask of the format-support bits of a {@link #supportsFormat} result. */
    int FORMAT_SUPPORT_MASK = 0b111;
    int FORMAT_HANDLED = 0b100;
    int FORMAT_EXCEEDS_CAPABILITIES = 0b011;
    int FORMAT_UNSUPPORTED_DRM = 0b010;
    int FORMAT_UNSUPPORTED_SUBTYPE = 0b001;
    int FORMAT_UNSUPPORTED_TYPE = 0b000;

    /**
     * ExoPlayer also names the mask for these two bits, ADAPTIVE_SUPPORT_MASK (0b11000); this stub
     * does not.
     */
    int ADAPTIVE_SEAMLESS = 0b10000;
    int ADAPTIVE_NOT_SEAMLESS = 0b01000;
    int ADAPTIVE_NOT_SUPPORTED = 0b00000;

    /** Mask of the tunneling-support bit. */
    int TUNNELING_SUPPORT_MASK = 0b100000;
    int TUNNELING_SUPPORTED = 0b100000;
    int TUNNELING_NOT_SUPPORTED = 0b000000;

    /** One of the C.TRACK_TYPE_ constants. */
    int getTrackType();

    /** Format, adaptive and tunneling support bits for the format. */
    int supportsFormat(Format format) throws ExoPlaybackException;

    /** Adaptive support across different MIME types. */
    int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException;
}
