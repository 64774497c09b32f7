/*
 * Rewrites android.net.Uri values without any network access. toRelative drops the scheme;
 * normalize lower-cases the scheme and authority and resolves dot segments through
 * removeDotSegments; relativize compares two URIs through same and returns the folder they share.
 * Each method builds a new Uri from a builder and leaves its argument unchanged.
 */
package com.branovex.utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * URI rewriting: dropping the scheme, normalising, and finding the folder two URIs share.
 */
public final class UriUtil {

    private UriUtil() {
    }

    /**
     * The URI without its scheme, "http://host/a?b" gives "//host/a?b"; a URI without a scheme is
     * returned as it is.
     */
    public static Uri toRelative(Uri uri) {
        if (uri.getScheme() == null) {
            return uri;
        }
        return uri.buildUpon().scheme(null).build();
    }

    /**
     * Lower-case scheme and host, and the path with "." and ".." segments resolved; e.g.
     * "HTTP://Host/a/./b/../c.mp4" gives "http://host/a/c.mp4".
     */
    public static Uri normalize(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        if (uri.getScheme() != null) {
            builder.scheme(uri.getScheme().toLowerCase(Locale.ROOT));
        }
        if (uri.getEncodedAuthority() != null) {
            // The whole encoded authority is lowered, so user info and port text change case along
            // with the host.
            builder.encodedAuthority(uri.getEncodedAuthority().toLowerCase(Locale.ROOT));
        }
        String path = uri.getEncodedPath();
        // A null path, as on opaque URIs, is left as it is.
        if (path != null) {
            builder.encodedPath(removeDotSegments(path));
        }
        return builder.build();
    }

    /**
     * The part of base that target lies under: the folder of base (its path up to the last "/"),
     * as a path-only URI, when both have the same scheme and authority and the target's path
     * starts with that folder; otherwise null. For example base "http://h/a/m.mpd" and target
     * "http://h/a/v/1.m4s" give "/a/", and target "http://h/b/1.m4s" gives null.
     */
    public static Uri relativize(Uri base, Uri target) {
        if (!same(base.getScheme(), target.getScheme())
                || !same(base.getEncodedAuthority(), target.getEncodedAuthority())) {
            return null;
        }
        // A missing path counts as empty, and the decoded paths are compared, not the encoded
        // ones.
        String basePath = base.getPath() == null ? "" : base.getPath();
        String targetPath = target.getPath() == null ? "" : target.getPath();
        // The folder keeps its trailing slash. A base path without any "/" gives lastIndexOf -1,
        // so folder is "", every target matches, and the result has an empty path.
        String folder = basePath.substring(0, basePath.lastIndexOf('/') + 1);
        if (!targetPath.startsWith(folder)) {
            return null;
        }
        return new Uri.Builder().path(folder).build();
    }

    /**
     * Null equals only null; other values compare ignoring case, so "HTTP" and "http" match.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String removeDotSegments(String path) {
        // The leading and trailing slashes are recorded first because split and join lose them.
        boolean absolute = path.startsWith("/");
        // A path ending in "." or ".." names a folder, so "/a/b/.." gives "/a/".
        boolean trailing = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..");
        List<String> out = new ArrayList<>();
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) {
                continue;
            }
            if (seg.equals("..")) {
                // A ".." with nothing left to remove is dropped, so "/../x" gives "/x" and the
                // relative "../x" gives "x".
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
            } else {
                out.add(seg);
            }
        }
        String joined = String.join("/", out);
        if (absolute) {
            joined = "/" + joined;
        }
        // The check avoids a double slash when the path reduces to the root: "/" splits into no
        // segments and comes back as "/", not "//".
        if (trailing && !joined.endsWith("/")) {
            joined += "/";
        }
        return joined;
    }
}
