// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.drm;

/** Thrown when the DRM keys of a session have expired. */
public final class KeysExpiredException extends Exception {
}
