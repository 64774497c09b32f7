/*
 * Handles playback content stored inside zip archives. It reads meta.json from an archive, builds
 * a zip-scheme URI pointing at the manifest named there, and splits such a path back into the
 * archive file and the path inside it.
 */
package com.branovex.android.datasource;

import android.net.Uri;
import android.util.Pair;

import com.branovex.utils.IoUtil;
import com.branovex.utils.StringFormatter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipMetaReader {

    public static Uri buildZipUri(final File videoZipFile, final JSONObject meta) throws IOException, JSONException {
        if (meta == null) {
            throw new IOException("No meta-data found in zip file");
        }
        String manifest = meta.getString("manifest");
        if (manifest == null) {
            throw new IOException("No Manifest entry found in meta-data");
        }

        // The path is the archive's absolute path followed by the manifest entry, both added as
        // already encoded.
        Uri uri = new Uri.Builder()
                .scheme("zip")
                .encodedPath(videoZipFile.getAbsolutePath())
                .appendEncodedPath(manifest)
                .build();

        return uri;
    }

    /**
     * Drops one trailing segment at a time and stops at the deepest path that exists. For
     * /data/v.zip/dash/m.mpd it checks the full path, then /data/v.zip/dash, then finds
     * /data/v.zip and returns ("/data/v.zip", "dash/m.mpd"). Returns null if no prefix exists.
     */
    public static Pair<String, String> findZipManifest(final Uri playUri) {
        List<String> segs = new ArrayList<>(playUri.getPathSegments());
        List<String> rest = new ArrayList<>();

        for(int i = segs.size() - 1; i >= 0; i--) {
            final File f = new File("/", StringFormatter.join(segs, "/"));
            if (f.exists()) {
                return new Pair<String, String>(f.getAbsolutePath(), StringFormatter.join(rest, "/"));
            }
            rest.add(0, segs.remove(i));
        }
        return null;
    }

    public static JSONObject readZipMetaJson(final File videoFile)
            throws IOException, JSONException
    {
        ZipFile zipFile = null;
        InputStream ins = null;
        JSONObject json;
        try {
            zipFile = new ZipFile(videoFile);
            ZipEntry ze = zipFile.getEntry("meta.json");

            // An archive without meta.json yields null rather than an exception.
            if (ze != null) {
                ins = zipFile.getInputStream(ze);
                String str = IoUtil.readString(ins);
                json = new JSONObject(str);
            } else {
                json = null;
            }
        } finally {
            // The entry stream is closed before the archive; an error closing the archive is
            // thrown even after a successful read.
            IoUtil.closeQuietly((Closeable) ins);

            if (zipFile != null) {
                zipFile.close();
            }
        }
        return json;
    }
}
