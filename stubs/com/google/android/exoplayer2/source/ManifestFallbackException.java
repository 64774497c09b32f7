// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Thrown when a manifest can no longer be used and playback may go on with another manifest.
 */
public final class ManifestFallbackException extends IOException {

    /** Why the manifest was given up. */
    public enum Type {
        /** The manifest could not be loaded. */
        Loading,
        /** The manifest could not be parsed. */
        Parsing,
        /** The manifest's stream restarted and cannot be continued. */
        Restarting
    }

    public final Type type;
    /** URL of the manifest that failed. */
    public final String manifestUrl;

    public ManifestFallbackException(Type type, String manifestUrl, Throwable cause) {
        super("Manifest fallback (" + type + "): " + manifestUrl, cause);
        this.type = type;
        this.manifestUrl = manifestUrl;
    }
}
