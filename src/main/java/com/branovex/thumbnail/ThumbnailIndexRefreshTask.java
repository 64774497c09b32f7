/*
 * Runnable that the position listener submits to the loader executor to rerun refreshIndex on that
 * listener's loader.
 */
package com.branovex.thumbnail;

class ThumbnailIndexRefreshTask implements Runnable {

    final ThumbnailPositionListener thisObject;

    ThumbnailIndexRefreshTask(ThumbnailPositionListener thisObject) {
        this.thisObject = thisObject;
    }

    @Override
    public void run() {
        thisObject.loader.refreshIndex();
    }
}
