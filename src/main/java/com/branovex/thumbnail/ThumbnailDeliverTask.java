/*
 * Runnable that ThumbnailLoader.postBitmap posts to the player's main handler, so the callback
 * gets the position and bitmap captured at construction on that handler's thread.
 */
package com.branovex.thumbnail;

import android.graphics.Bitmap;

class ThumbnailDeliverTask implements Runnable {

    final
    ThumbnailLoader loader;

    final
    Bitmap bitmap;

    final
    long position;

    final
    ThumbnailProvider.Callback callback;

    ThumbnailDeliverTask(ThumbnailLoader loader, ThumbnailProvider.Callback callback, long position, Bitmap bitmap) {
        this.loader = loader;
        this.callback = callback;
        this.position = position;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        callback.onThumbnail(position, bitmap);
    }
}
