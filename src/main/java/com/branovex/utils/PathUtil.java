/*
 * Static helpers over android.net.Uri and java.io.File. delete recurses depth-first, removing
 * children before their folder.
 */
package com.branovex.utils;

import android.net.Uri;

import java.io.File;

/**
 * Paths of URIs and files.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /** The decoded path of the URI, "" when it has none. */
    public static String getPath(Uri uri) {
        String path = uri.getPath();
        // getPath can be null, e.g. for an opaque URI; callers get "" instead.
        return path == null ? "" : path;
    }

    /**
     * The encoded path and query after the host, to be appended to a local base URL; e.g.
     * "http://host/a/b.mpd?t=1" gives "/a/b.mpd?t=1".
     */
    public static String getRelativePath(Uri uri) {
        // Encoded parts keep their percent escapes, so the result stays valid when appended to
        // another URL.
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        return (path == null ? "" : path) + (query == null ? "" : "?" + query);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     *
     * @return whether everything was deleted
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            // A missing file counts as already deleted.
            return true;
        }
        boolean ok = true;
        // listFiles gives null on an I/O error, which is treated like an empty folder.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // &= keeps going after a failure, so every child is still tried.
                ok &= delete(child);
            }
        }
        // delete runs before ok is checked, so the file is always attempted; a folder that still
        // holds a child fails to delete.
        return file.delete() && ok;
    }
}
