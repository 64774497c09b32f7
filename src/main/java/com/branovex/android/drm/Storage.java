/*
 * Abstracts where offline licences live so the DRM code can use a store other than the file-based
 * default. Entries are looked up by offline id.
 */
package com.branovex.android.drm;

import com.branovex.android.player.DrmKeyStorage;

import java.util.Map;

/**
 * Store of offline DRM licences, keyed by offline id (the configuration's licence URL).
 */
public interface Storage {

    /** The stored licence, or null. */
    DrmKeyStorage get(String offlineId);

    /** Stores the licence, replacing one stored under the same id. */
    void storeKey(String offlineId, DrmKeyStorage key);

    /**
     * Removes the licence stored under the id; FileStorage does nothing when the id is absent.
     */
    void remove(String offlineId);

    /** A copy of all stored licences by offline id. */
    Map<String, DrmKeyStorage> getAllKeys();

    /** Removes all stored licences. */
    void clear();
}
