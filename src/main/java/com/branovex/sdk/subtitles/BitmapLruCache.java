/*
 * Map from string keys to bitmaps that holds at most ten entries, evicting the earliest-inserted
 * entry when an eleventh is put.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

class BitmapLruCache extends LinkedHashMap<String, Bitmap> {

    final ImagePool imagePool;

    BitmapLruCache(ImagePool imagePool, int i) {
        super(i);
        this.imagePool = imagePool;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > 10;
    }

}
