/*
 * Persists offline DRM licences as one JSON object that maps each offline id to an entry holding a
 * Base64 keySetId, timing values and flags. Every public method takes a static lock and rereads
 * the whole file with read(); the methods that change data rewrite the whole file with write(),
 * and nothing is cached between calls. read() reports a failure to read the whole file through the
 * readFailed field. storeKey and remove check that field, so an unreadable file is never replaced
 * by the empty map read() returned.
 */
package com.branovex.android.drm;

import android.content.Context;
import android.util.Base64;

import com.branovex.android.player.DrmKeyStorage;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The default {@link Storage}: one JSON file in the app's files dir, read on every call and
 * rewritten on every change, so instances over the same dir see the same licences.
 */
public class FileStorage implements Storage {

    static final String FILE_NAME = "branovex_offline_keys.json";

    /**
     * The lock is static so that all instances share it, and every instance targets the same file
     * name in the files dir. This serialises read-modify-write across instances.
     */
    private static final Object LOCK = new Object();

    private final File file;

    /**
     * Each read() overwrites this flag, so it is only meaningful when checked right after read()
     * inside the lock.
     */
    private boolean readFailed;

    /**
     * Only the path is built here; nothing is read or created until the first call.
     */
    public FileStorage(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    @Override
    public DrmKeyStorage get(String offlineId) {
        synchronized (LOCK) {
            // Rereads the file even for one id; after a read failure this returns null, the same
            // as for a missing licence.
            return read().get(offlineId);
        }
    }

    @Override
    public void storeKey(String offlineId, DrmKeyStorage key) {
        synchronized (LOCK) {
            Map<String, DrmKeyStorage> keys = read();
            // An unreadable file yields an empty map, so writing it back with the new key would
            // drop every licence the file held.
            if (readFailed) {
                return;
            }
            keys.put(offlineId, key);
            write(keys);
        }
    }

    @Override
    public void remove(String offlineId) {
        synchronized (LOCK) {
            Map<String, DrmKeyStorage> keys = read();
            // Rewrites only when the id was present, so removing an unknown id, or removing after
            // a failed read, leaves the file untouched.
            if (!readFailed && keys.remove(offlineId) != null) {
                write(keys);
            }
        }
    }

    @Override
    public Map<String, DrmKeyStorage> getAllKeys() {
        synchronized (LOCK) {
            // The map is freshly built by read(), so a caller may change it without affecting the
            // store.
            return read();
        }
    }

    @Override
    public void clear() {
        synchronized (LOCK) {
            // Writes an empty JSON object rather than deleting the file, and does so even when the
            // current file cannot be read.
            write(new HashMap<String, DrmKeyStorage>());
        }
    }

    private Map<String, DrmKeyStorage> read() {
        Map<String, DrmKeyStorage> keys = new HashMap<>();
        // Reset on every call so that a failure seen by an earlier read does not block later
        // writes.
        readFailed = false;
        // A missing file counts as an empty store, not a failure, which lets storeKey create the
        // file.
        if (!file.exists()) {
            return keys;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Malformed top-level JSON throws here, marks the whole read as failed and leaves the
            // map empty.
            JSONObject json = new JSONObject(IoUtil.readString(in));
            Iterator<String> ids = json.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                try {
                    JSONObject entry = json.getJSONObject(id);
                    // keySetId may be JSON null; every other field is required, so a missing or
                    // non-numeric one throws JSONException for this entry alone.
                    keys.put(id, new DrmKeyStorage(
                            entry.isNull("keySetId") ? null : Base64.decode(entry.getString("keySetId"), Base64.NO_WRAP),
                            entry.getLong("serverToLocalOffsetMs"),
                            entry.getLong("keyValidUntilMs"),
                            entry.getLong("syncLocalTime"),
                            entry.getLong("syncElapsedTime"),
                            entry.getInt("flags")));
                } catch (JSONException e) {
                    // Only this entry is skipped; the others are kept.
                    Logger.error("FileStorage", "Unable to read offline key " + id + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException | JSONException e) {
            // get and getAllKeys then return the empty map as if the store were empty; only
            // storeKey and remove look at this flag.
            readFailed = true;
            Logger.error("FileStorage", "Unable to read offline keys from " + file + ": " + e.getMessage(), e);
        } finally {
            IoUtil.closeQuietly(in);
        }
        return keys;
    }

    private void write(Map<String, DrmKeyStorage> keys) {
        OutputStream out = null;
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, DrmKeyStorage> e : keys.entrySet()) {
                DrmKeyStorage key = e.getValue();
                JSONObject entry = new JSONObject();
                // A null keySetId becomes JSON null, matching the isNull check in read(); NO_WRAP
                // keeps the Base64 text free of line breaks.
                entry.put("keySetId", key.keySetId == null ? JSONObject.NULL : Base64.encodeToString(key.keySetId, Base64.NO_WRAP));
                entry.put("serverToLocalOffsetMs", key.serverToLocalOffsetMs);
                entry.put("keyValidUntilMs", key.keyValidUntilMs);
                entry.put("syncLocalTime", key.syncLocalTime);
                entry.put("syncElapsedTime", key.syncElapsedTime);
                entry.put("flags", key.flags);
                json.put(e.getKey(), entry);
            }
            // Creates the parent directory if it is missing before the stream is opened.
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // FileOutputStream truncates the existing file; errors are only logged, so callers
            // never see a failed write.
            out = new FileOutputStream(file);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.error("FileStorage", "Unable to write offline keys to " + file + ": " + e.getMessage(), e);
        } finally {
            IoUtil.closeQuietly(out);
        }
    }
}
