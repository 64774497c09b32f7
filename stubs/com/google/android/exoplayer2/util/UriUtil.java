// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

import android.net.Uri;

import androidx.annotation.Nullable;

/** Resolves URI references against base URIs (RFC 3986, section 5.2). */
public final class UriUtil {

    private UriUtil() {
    }

    /** Resolves a reference against a base URI. */
    public static Uri resolveToUri(@Nullable String baseUri, @Nullable String referenceUri) {
        return Uri.parse(resolve(baseUri, referenceUri));
    }

    /** Resolves a reference against a base URI, as a string. */
    public static String resolve(@Nullable String baseUri, @Nullable String referenceUri) {
        String base = baseUri == null ? "" : baseUri;
        String reference = referenceUri == null ? "" : referenceUri;
        int[] refIndices = getUriIndices(reference);
        if (refIndices[SCHEME_COLON] != -1) {
            // The reference is absolute.
            return removeDotSegments(new StringBuilder(reference), refIndices[PATH], refIndices[QUERY]);
        }
        int[] baseIndices = getUriIndices(base);
        StringBuilder uri = new StringBuilder();
        if (refIndices[FRAGMENT] == 0) {
            // Only a fragment.
            return uri.append(base, 0, baseIndices[FRAGMENT]).append(reference).toString();
        }
        if (refIndices[QUERY] == 0) {
            // A query and maybe a fragment.
            return uri.append(base, 0, baseIndices[QUERY]).append(reference).toString();
        }
        if (refIndices[PATH] != 0) {
            // The reference has an authority ("//host/...").
            int baseLimit = baseIndices[SCHEME_COLON] + 1;
            uri.append(base, 0, baseLimit).append(reference);
            return removeDotSegments(uri, baseLimit + refIndices[PATH], baseLimit + refIndices[QUERY]);
        }
        if (reference.charAt(refIndices[PATH]) == '/') {
            // An absolute path.
            uri.append(base, 0, baseIndices[PATH]).append(reference);
            return removeDotSegments(uri, baseIndices[PATH], baseIndices[PATH] + refIndices[QUERY]);
        }
        // A relative path: merge with the base path.
        if (baseIndices[SCHEME_COLON] + 2 < baseIndices[PATH] && baseIndices[PATH] == baseIndices[QUERY]) {
            // The base has an authority and an empty path.
            uri.append(base, 0, baseIndices[PATH]).append('/').append(reference);
            return removeDotSegments(uri, baseIndices[PATH], baseIndices[PATH] + refIndices[QUERY] + 1);
        }
        int lastSlashIndex = base.lastIndexOf('/', baseIndices[QUERY] - 1);
        int baseLimit = lastSlashIndex == -1 ? baseIndices[PATH] : lastSlashIndex + 1;
        uri.append(base, 0, baseLimit).append(reference);
        return removeDotSegments(uri, baseIndices[PATH], baseLimit + refIndices[QUERY]);
    }

    private static final int SCHEME_COLON = 0;
    private static final int PATH = 1;
    private static final int QUERY = 2;
    private static final int FRAGMENT = 3;

    /** Removes "." and ".." segments from the path between offset and limit. */
    private static String removeDotSegments(StringBuilder uri, int offset, int limit) {
        if (offset >= limit) {
            return uri.toString();
        }
        if (uri.charAt(offset) == '/') {
            offset++;
        }
        int segmentStart = offset;
        int i = offset;
        while (i <= limit) {
            int nextSegmentStart;
            if (i == limit) {
                nextSegmentStart = i;
            } else if (uri.charAt(i) == '/') {
                nextSegmentStart = i + 1;
            } else {
                i++;
                continue;
            }
            if (i == segmentStart + 1 && uri.charAt(segmentStart) == '.') {
                // "." segment.
                uri.delete(segmentStart, nextSegmentStart);
                limit -= nextSegmentStart - segmentStart;
                i = segmentStart;
            } else if (i == segmentStart + 2 && uri.charAt(segmentStart) == '.'
                    && uri.charAt(segmentStart + 1) == '.') {
                // ".." segment: drop it and the segment before it.
                int prevSegmentStart = uri.lastIndexOf("/", segmentStart - 2) + 1;
                int removeFrom = prevSegmentStart > offset ? prevSegmentStart : offset;
                uri.delete(removeFrom, nextSegmentStart);
                limit -= nextSegmentStart - removeFrom;
                segmentStart = prevSegmentStart;
                i = prevSegmentStart;
            } else {
                i++;
                segmentStart = i;
            }
        }
        return uri.toString();
    }

    /** Indices of the scheme colon (-1 if none), path, query and fragment starts. */
    private static int[] getUriIndices(String uriString) {
        int[] indices = new int[4];
        if (uriString.isEmpty()) {
            indices[SCHEME_COLON] = -1;
            return indices;
        }
        int length = uriString.length();
        int fragmentIndex = uriString.indexOf('#');
        if (fragmentIndex == -1) {
            fragmentIndex = length;
        }
        int queryIndex = uriString.indexOf('?');
        if (queryIndex == -1 || queryIndex > fragmentIndex) {
            queryIndex = fragmentIndex;
        }
        int schemeIndexLimit = uriString.indexOf('/');
        if (schemeIndexLimit == -1 || schemeIndexLimit > queryIndex) {
            schemeIndexLimit = queryIndex;
        }
        int schemeIndex = uriString.indexOf(':');
        if (schemeIndex > schemeIndexLimit) {
            schemeIndex = -1;
        }
        boolean hasAuthority = schemeIndex + 2 < queryIndex && uriString.charAt(schemeIndex + 1) == '/'
                && uriString.charAt(schemeIndex + 2) == '/';
        int pathIndex;
        if (hasAuthority) {
            pathIndex = uriString.indexOf('/', schemeIndex + 3);
            if (pathIndex == -1 || pathIndex > queryIndex) {
                pathIndex = queryIndex;
            }
        } else {
            pathIndex = schemeIndex + 1;
        }
        indices[SCHEME_COLON] = schemeIndex;
        indices[PATH] = pathIndex;
        indices[QUERY] = queryIndex;
        indices[FRAGMENT] = fragmentIndex;
        return indices;
    }
}
