/*
 * Runs on the provider executor. It finds the index entry at or before the position, has the cache
 * crop that entry's frame, and hands the bitmap to postBitmap, which posts it only if the position
 * is still the requested one.
 */
package com.branovex.thumbnail;

import android.graphics.Bitmap;

import com.branovex.utils.Logger;

class ThumbnailLoadTask implements Runnable {

    final
    ThumbnailLoader loader;

    final
    long position;

    final
    ThumbnailProvider.Callback callback;

    ThumbnailLoadTask(ThumbnailLoader loader, long position, ThumbnailProvider.Callback callback) {
        this.loader = loader;
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void run() {
        ThumbnailEntry entry = loader.index.findAtOrBefore(position, true);
        if (entry == null) {
            // No data available
            return;
        }
        Bitmap bitmap = null;
        // Any failure while cropping or posting is logged, and no callback is made for this
        // request.
        try {
            bitmap = loader.cache.cropFrame(entry);
            loader.postBitmap(bitmap, position, callback);
        } catch (Exception ex) {
            Logger.warn("ThumbnailProvider",
                    "Error while loading thumbnail data: " + ex.getMessage(),
                    ex);
        }

    }
}
