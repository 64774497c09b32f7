/*
 * Looks up the BIF frame for a position in the loader's index while holding the loader's lock,
 * then decodes the frame bytes into a bitmap outside the lock. It then posts a BifDeliverTask to
 * the player's main handler, so the callback runs on that thread.
 */
package com.branovex.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class BifFrameTask implements Runnable {

    final
    BifThumbnailLoader loader;

    final
    long position;

    final
    ThumbnailProvider.Callback callback;

    BifFrameTask(BifThumbnailLoader loader, long position, ThumbnailProvider.Callback callback) {
        this.loader = loader;
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void run() {
        final BifThumbnailLoader.BifFrame frame;
        synchronized (loader.lock) {
            frame = loader.index.findFrame(position, true);
        }
        // If the index has no frame for this position, nothing is delivered and the callback is
        // never called.
        if (frame == null) {
            return;
        }

        // Decode the frame data
        Bitmap bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);

        // Thread.interrupted() also clears the flag; an interrupted task drops the decoded bitmap
        // instead of posting it.
        if (Thread.interrupted()) {
            return;
        }

        // Callback on correct thread
        loader.player.getMainHandler().post(new BifDeliverTask(this, bitmap));
    }
}
