// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

/** Process-wide switches of this ExoPlayer build, set by the SDK before each player is made. */
public final class ExoConfiguration {

    private ExoConfiguration() {
    }

    /** Whether a load error on a response of an "application/..." MIME type is fatal (no retry). */
    public static volatile boolean ENABLE_FATAL_RETRY_MIME_APPLICATION = false;
    /** Whether such a response on a manifest load triggers the manifest fallback. */
    public static volatile boolean ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = false;
}
