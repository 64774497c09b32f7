/*
 * Two-level cache for thumbnail images. loadRequest fetches a file's raw bytes once per URI and
 * keeps them. cropFrame decodes those bytes into a bitmap and keeps only the most recently decoded
 * one, so successive tiles of the same sprite sheet skip decoding. An entry must be loaded before
 * cropFrame can return anything for it, and evict drops the bytes for a URI.
 */
package com.branovex.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of thumbnail file data and the last decoded bitmap.
 * It is used to optimize loading spritemaps, where different tiles are located in the same file
 */
class ThumbnailCache {
    /**
     * Raw file bytes per URI, guarded by the map's own monitor.
     */
    private final Map<Uri, byte[]> bytesByUri = new HashMap<>();
    private Uri lastUri;
    private Bitmap lastBitmap;
    /**
     * Guards lastUri and lastBitmap.
     */
    private final Object decodeLock = new Object();

    public void loadRequest(ThumbnailEntry entry, ThumbnailSource source) throws Exception  {
        // Fetch synchronously but avoid loading the same entry twice
        final boolean cached = isCached(entry);
        if(!cached) {
            final byte[] bytes;
            // Reads are serialised on the source object, so callers sharing one source never read
            // from it concurrently.
            synchronized(source) {
                bytes = source.readBytes(entry.uri);
            }
            // A null read leaves the entry neither cached nor pinned.
            if (bytes == null) {
                return;
            }
            synchronized (bytesByUri) {
                bytesByUri.put(entry.uri, bytes);
            }
        }
        entry.setPinned(true);
    }

    boolean isCached(ThumbnailEntry entry) {
        if (entry == null) {
            return false;
        }
        synchronized (bytesByUri) {
            return bytesByUri.containsKey(entry.uri);
        }
    }

    /**
     * Drops only the raw bytes; a bitmap already decoded for that URI stays in lastBitmap, and
     * cropFrame can still use it.
     */
    public boolean evict(ThumbnailEntry entry) {
        synchronized (bytesByUri) {
            return bytesByUri.remove(entry.uri) != null;
        }
    }

    Bitmap cropFrame(ThumbnailEntry entry) throws Exception {
        // Crop this file
        if(entry == null) {
            return null;
        }

        final boolean cached;
        synchronized (decodeLock) {
            // Decoding is skipped when this URI was the last one decoded.
            cached = (lastUri != null) && lastUri.equals(entry.uri);
        }

        if (!cached) {
            byte[] input;
            synchronized (bytesByUri) {
                input = bytesByUri.get(entry.uri);
            }
            if (input == null) { // not loaded yet
                return null;
            }

            synchronized (decodeLock) {
                lastBitmap = BitmapFactory.decodeByteArray(input, 0, input.length);
                lastUri = entry.uri;
                // Undecodable bytes reset lastUri, so the next call retries the decode instead of
                // reusing a null bitmap.
                if(lastBitmap == null) {
                    lastUri = null;
                    // Invalid file format
                    return null;
                }
            }
        }

        synchronized (decodeLock) {
            Bitmap result = lastBitmap;
            if(entry.size != null) {
                // Grid crop: cell size is the bitmap size divided by the grid. A 1000×400 image
                // with a 5×2 grid gives 200×200 cells, and cropLeft 3, cropTop 1 start at (600,
                // 200). A 1×1 grid returns the decoded bitmap itself.
                if(entry.size.x > 1 || entry.size.y > 1) {
                    // Texture atlas with size
                    int scaleHorizontal = result.getWidth() / entry.size.x;
                    int scaleVertical = result.getHeight() / entry.size.y;
                    result = Bitmap.createBitmap(result,
                            entry.cropLeft * scaleHorizontal,
                            entry.cropTop * scaleVertical,
                            scaleHorizontal, scaleVertical);
                }
            } else if(entry.cropLeft >= 0){
                // Texture atlas with crop
                result = Bitmap.createBitmap(result,
                        entry.cropLeft,
                        entry.cropTop,
                        entry.cropRight,
                        entry.cropBottom);
            }
            // Without a grid size, cropLeft and cropTop are pixel positions and cropRight and
            // cropBottom are passed as width and height; a negative cropLeft returns the whole
            // shared bitmap.
            return result;
        }
    }
}
