/*
 * Runnable posted to the main handler that passes a decoded bitmap and its frame task's position
 * to that task's callback.
 */
package com.branovex.thumbnail;

import android.graphics.Bitmap;

class BifDeliverTask implements Runnable {

    final
    BifFrameTask task;

    final
    Bitmap bitmap;

    BifDeliverTask(BifFrameTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.callback.onThumbnail(task.position, bitmap);
    }
}
