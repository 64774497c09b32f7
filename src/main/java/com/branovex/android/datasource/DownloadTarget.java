package com.branovex.android.datasource;

import android.net.Uri;

import com.branovex.utils.PathUtil;
import com.branovex.utils.UriUtil;

import java.io.File;

public class DownloadTarget {
    /**
     * Uri
     */
    public Uri uri;
    /**
     * File
     */
    public String name;
    /**
     * Size
     */
    public long sizeBytes;

    public int priority;

    public DownloadTarget() {
    }

    /**
     * Resolves a target file
     *
     * @param target the target URL
     * @param dir    the base dir to download data
     * @param rootHint   a rootHint is a prefix which MUST be stripped from the path by this method. If a no rootHint is given use the full path
     *               otherwise.
     * @return a file resolved against 'dir'
     */
    public static File resolveFile(final Uri target, final File dir, final String rootHint, boolean useRootHint) {
        String prefix = null;
        if (rootHint != null && useRootHint) {
            prefix = prefixFolder(rootHint, target);
        }
        String path;
        // The prefix is null when there is no hint, when the flag is false, or when the target
        // isn't under the hint.
        if (prefix == null) {
            // Fall back to using host + path
            String host = target.getHost();
            if (host != null) {
                path = "/" + host + target.getPath();
            } else {
                path = target.getPath();
            }
        } else {
            // Strip prefix
            String t = PathUtil.getPath(target);
            // An empty prefix, or a path that doesn't start with the prefix, leaves the path
            // unchanged.
            if (!prefix.isEmpty() && t.startsWith(prefix)) {
                t = t.substring(prefix.length());
            }
            path = t;
        }
        return new File(dir, path);
    }

    /**
     * Returns null when the target can't be made relative to the prefix. Keeps the host when the
     * relative part still has one.
     */
    private static String prefixFolder(final String prefixUrl, final Uri target) {
        String path = null;
        Uri prefix = Uri.parse(prefixUrl);
        {
            Uri relativePrefix = UriUtil.toRelative(prefix);

            Uri relativeTarget = UriUtil.toRelative(target);
            Uri relativePart = UriUtil.relativize(relativePrefix, relativeTarget);
            if (relativePart != null) {
                path = relativePart.getPath();
                if (relativePart.getHost() != null) {
                    path = "/" + relativePart.getHost() + relativePart.getPath();
                }
            }
        }
        return path;
    }

}
