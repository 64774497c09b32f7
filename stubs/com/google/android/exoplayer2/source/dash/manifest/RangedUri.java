// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.UriUtil;

/** A URI, possibly relative, with a byte range. */
public final class RangedUri {

    /** First byte of the range. */
    public final long start;
    /** Length of the range, or C.LENGTH_UNSET for the rest of the resource. */
    public final long length;

    private final String referenceUri;

    public RangedUri(@Nullable String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    /** Resolves the URI against a base URI. */
    public Uri resolveUri(String baseUri) {
        return UriUtil.resolveToUri(baseUri, referenceUri);
    }

    /** Resolves the URI against a base URI, as a string. */
    public String resolveUriString(String baseUri) {
        return UriUtil.resolve(baseUri, referenceUri);
    }

    /**
     * Joins this range with one that directly follows or precedes it on the same URI; returns null
     * when they cannot be joined.
     */
    @Nullable
    public RangedUri attemptMerge(@Nullable RangedUri other, String baseUri) {
        String resolved = resolveUriString(baseUri);
        if (other == null || !resolved.equals(other.resolveUriString(baseUri))) {
            return null;
        }
        if (length != C.LENGTH_UNSET && start + length == other.start) {
            return new RangedUri(resolved, start,
                    other.length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length + other.length);
        }
        if (other.length != C.LENGTH_UNSET && other.start + other.length == start) {
            return new RangedUri(resolved, other.start,
                    length == C.LENGTH_UNSET ? C.LENGTH_UNSET : other.length + length);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RangedUri other = (RangedUri) obj;
        return start == other.start && length == other.length && referenceUri.equals(other.referenceUri);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (int) start;
        result = 31 * result + (int) length;
        result = 31 * result + referenceUri.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RangedUri(referenceUri=" + referenceUri + ", start=" + start + ", length=" + length + ")";
    }
}
