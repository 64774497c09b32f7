/*
 * Runnable that releases a MediaDrmWrapper on whichever thread executes it.
 */
package com.branovex.android.drm;

class ReleaseTask implements Runnable {
    final MediaDrmWrapper drm;

    ReleaseTask(MediaDrmWrapper drm) {
        this.drm = drm;
    }

    @Override
    public void run() {
        this.drm.release();
    }
}
