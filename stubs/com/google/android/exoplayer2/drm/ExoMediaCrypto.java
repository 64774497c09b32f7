// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

/** The crypto object a decoder needs to decrypt samples. */
public interface ExoMediaCrypto {
}
